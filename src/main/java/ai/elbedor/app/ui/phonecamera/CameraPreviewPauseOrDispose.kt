/*
 * Pause-or-dispose result for the camera preview's resume/pause effect; its pause and dispose step
 * does no work.
 */
package ai.elbedor.app.ui.phonecamera

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class CameraPreviewPauseOrDispose(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
    }
}
