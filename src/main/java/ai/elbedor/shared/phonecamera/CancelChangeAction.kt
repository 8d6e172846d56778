/*
 * Cancels the pending change, then hands back the given value unchanged.
 */
package ai.elbedor.shared.phonecamera

import kotlinx.coroutines.Deferred

fun cancelChangeAction(value: Any?, change: Deferred<*>): Any? {
    change.cancel()
    return value
}
