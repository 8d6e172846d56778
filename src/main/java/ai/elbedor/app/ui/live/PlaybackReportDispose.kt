package ai.elbedor.app.ui.live

import ai.elbedor.shared.auth.AppSession

import androidx.compose.runtime.DisposableEffectResult

/** Reports that the camera is no longer playing once the effect leaves the composition. */
class PlaybackReportDispose(
    private val session: AppSession,
    private val placeId: Long,
    private val cameraId: Long,
) : DisposableEffectResult {
    override fun dispose() {
        // Runs on each disposal, with the ids fixed when this object was built.
        session.reportPlayback(placeId, cameraId, false)
    }
}
