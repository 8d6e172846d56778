/*
 * Pause-or-dispose result for a resume/pause lifecycle effect; running it on pause or disposal
 * does nothing.
 */
package ai.elbedor.app.ui.phonecamera

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class BroadcastStarterPauseOrDispose(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
    }
}
