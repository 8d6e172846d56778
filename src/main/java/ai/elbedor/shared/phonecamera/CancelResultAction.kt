/*
 * Cancels the pending result and returns null, whatever tick is passed.
 */
package ai.elbedor.shared.phonecamera

import kotlinx.coroutines.Deferred

fun cancelResultAction(tick: Long, result: Deferred<*>): Any? {
    result.cancel()
    return null
}
