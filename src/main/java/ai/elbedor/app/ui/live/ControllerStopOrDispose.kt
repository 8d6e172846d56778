package ai.elbedor.app.ui.live

import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult

/** Stops the controller when the lifecycle stops or the effect leaves the composition. */
class ControllerStopOrDispose(
    private val scope: LifecycleStartStopEffectScope,
    private val controller: LivePlayerController?,
) : LifecycleStopOrDisposeEffectResult {
    override fun runStopOrDisposeEffect() {
        // Runs on lifecycle stop and on disposal; a null controller makes this a no-op.
        controller?.stop()
    }
}
