/*
 * Reports time since device boot as a Duration, from Android's millisecond elapsed-realtime
 * counter.
 */
package ai.elbedor.shared.auth

import android.os.SystemClock
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

fun elapsedRealtime(): Duration = SystemClock.elapsedRealtime().toDuration(DurationUnit.MILLISECONDS)
