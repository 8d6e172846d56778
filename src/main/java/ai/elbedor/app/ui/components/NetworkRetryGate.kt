package ai.elbedor.app.ui.components

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * Allows at most one retry per connectivity change count, and only while the latest change is
 * no older than [freshness].
 *
 * A change count is spent on the first failure seen with it, whether or not the retry is
 * granted.
 */
class NetworkRetryGate(private val freshness: Duration = 60.seconds) {

    private var seen = 0
    private var retried = 0

    // When the highest change count so far was first seen.
    private var seenAt = Duration.ZERO

    fun shouldRetry(failed: Boolean, changes: Int, now: Duration): Boolean {
        // Freshness counts from when the newest count was first seen, not from each failure.
        if (changes > seen) {
            seen = changes
            seenAt = now
        }
        // Example: first failure at count 3 spends it; a later failure at 3 returns false.
        if (!failed || changes <= retried) return false
        retried = changes
        return now - seenAt <= freshness
    }
}
