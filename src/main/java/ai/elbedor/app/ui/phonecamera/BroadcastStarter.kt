package ai.elbedor.app.ui.phonecamera

import androidx.compose.runtime.State

/**
 * Holds the current permission state together with the actions that start the broadcast
 * or request the missing permissions.
 */
internal class BroadcastStarter(
    private val permissions: State<Boolean>,
    val start: () -> Unit,
    val request: () -> Unit,
) {
    /**
     * Read on each access, so it reflects the latest permission state.
     */
    val hasPermissions: Boolean
        get() = permissions.value
}
