/*
 * Exposes three dialog visibility flags as plain Boolean properties, each reading and writing its
 * own caller-supplied MutableState, so Compose code reading a flag recomposes when it changes.
 */
package ai.elbedor.app.ui.phonecamera

import androidx.compose.runtime.MutableState

/** Visibility flags for the broadcast dialogs. */
internal class BroadcastDialogState(
    private val permission: MutableState<Boolean>,
    private val cellular: MutableState<Boolean>,
    private val battery: MutableState<Boolean>,
) {
    /**
     * Setters write straight through, and no flag clears another.
     */
    var isPermissionShown: Boolean
        get() = permission.value
        set(value) {
            permission.value = value
        }
    var isCellularShown: Boolean
        get() = cellular.value
        set(value) {
            cellular.value = value
        }
    var isBatteryShown: Boolean
        get() = battery.value
        set(value) {
            battery.value = value
        }
}
