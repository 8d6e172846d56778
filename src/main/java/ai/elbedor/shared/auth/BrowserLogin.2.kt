package ai.elbedor.shared.auth

import kotlin.time.Clock
import kotlin.uuid.Uuid

private const val RECORD_SEPARATOR = ':'

/**
 * Wall-clock milliseconds since the Unix epoch, not a monotonic time.
 */
fun systemNowMillis(): Long = Clock.System.now().toEpochMilliseconds()

/** Random state token for a browser login, built from two random UUIDs. */
fun randomLoginState(): String = Uuid.random().toHexString() + Uuid.random().toHexString()
