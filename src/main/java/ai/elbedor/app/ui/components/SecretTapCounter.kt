/*
 * Counts taps and reports true once tapsToOpen taps arrive in a row, each within timeout of the
 * one before; a longer gap restarts the count at one. Time comes from the injectable now clock.
 */
package ai.elbedor.app.ui.components

import android.os.SystemClock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

class SecretTapCounter(
    private val tapsToOpen: Int = 10,
    private val timeout: Duration = 2.seconds,
    private val now: () -> Duration = { SystemClock.uptimeMillis().milliseconds },
) {
    private var taps = 0
    private var lastTapAt: Duration? = null

    /** Returns true when the threshold is reached (and starts counting again); otherwise false. */
    fun register(): Boolean {
        val currentMoment = now()
        // On the first tap lastTapAt is null, so the let yields null, and null != false is true,
        // which makes it a reset.
        val shouldReset = lastTapAt?.let { previousMoment ->
            currentMoment - previousMoment > timeout
        } != false

        taps = if (shouldReset) 1 else taps + 1
        lastTapAt = currentMoment

        if (taps < tapsToOpen) return false
        taps = 0
        return true
    }
}
