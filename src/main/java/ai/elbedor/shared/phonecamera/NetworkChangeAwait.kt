/*
 * Suspends until the mode emits a network-change count other than the given one, then returns that
 * count.
 */
package ai.elbedor.shared.phonecamera

import kotlinx.coroutines.flow.first

suspend fun awaitNetworkChange(mode: PhoneCameraMode, changes: Long): Long {
    return mode.networkChanges.first { hasChanged(it, changes) }
}
