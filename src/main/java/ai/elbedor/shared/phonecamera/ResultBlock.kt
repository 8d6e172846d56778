/*
 * Runs the block in the caller's coroutine and returns its result, starting no new coroutine.
 */
package ai.elbedor.shared.phonecamera

import kotlinx.coroutines.CoroutineScope

suspend fun <T> CoroutineScope.runResultBlock(block: suspend () -> T) = block()
