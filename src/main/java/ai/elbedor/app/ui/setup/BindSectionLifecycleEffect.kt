package ai.elbedor.app.ui.setup

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/**
 * Result for a resume/pause effect whose pause and dispose steps do nothing.
 */
class BindSectionLifecycleEffect(
    private val scope: LifecycleResumePauseEffectScope
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        // Nothing to undo when the bind section pauses or leaves composition.
    }
}
