package ai.elbedor.app.ui.login

import android.os.SystemClock

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

/**
 * Admits a payload only if it differs from the last one accepted, or the
 * cooldown has passed.
 */
class PayloadThrottle(
    private val interval: Duration = 1.seconds,
    private val now: () -> Duration = { SystemClock.uptimeMillis().milliseconds },
) {
    private var last: String? = null
    private var lastAt: Duration? = null

    fun accept(payload: String): Boolean {
        val current = now()
        val previous = lastAt
        // A repeat within the interval is rejected without refreshing lastAt, so with the 1 s
        // default a payload repeated every 0.5 s passes again at 1 s.
        if (payload == last && previous != null && current - previous < interval) {
            return false
        }
        last = payload
        lastAt = current
        return true
    }
}
