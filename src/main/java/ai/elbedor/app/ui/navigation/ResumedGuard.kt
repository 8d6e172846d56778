package ai.elbedor.app.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * Returns a guarded launcher for user actions.
 *
 * The action only runs while the current lifecycle owner is at least RESUMED;
 * otherwise it is silently dropped.
 */
@Composable
fun rememberResumedGuard(): (() -> Unit) -> Unit {
    // Keyed on owner so a new lifecycle owner gets a launcher that checks its own state.
    val owner = LocalLifecycleOwner.current
    return remember(owner) {
        { action: () -> Unit ->
            if (owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                // State is read on each call, so an action is dropped whenever the owner is below
                // RESUMED.
                action()
            }
        }
    }
}
