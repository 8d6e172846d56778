package ai.elbedor.shared.live

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * Стратегия переподключения.
 *
 * [maxRetries] — сколько попыток допускается. [baseDelay] — задержка перед первой попыткой.
 * [maxDelay] — потолок экспоненциально растущей задержки.
 */
public data class ReconnectPolicy(
    val maxRetries: Int = 5,
    val baseDelay: Duration = 1.seconds,
    val maxDelay: Duration = 30.seconds,
) {
    /**
     * Attempts below 1 get the base delay, still capped.
     */
    public fun delay(attempt: Int): Duration = if (attempt < 1) {
        baseDelay.coerceAtMost(maxDelay)
    } else {
        // With a base of 1s: attempt 1 waits 1s, attempt 3 waits 4s, and attempt 6 would wait 32s
        // but is capped at 30s.
        val exp = 1L shl (attempt - 1).coerceAtMost(MAX_SHIFT)
        (baseDelay * exp.toDouble()).coerceAtMost(maxDelay)
    }

    /**
     * With the default of 5, canRetry(5) is false.
     */
    public fun canRetry(after: Int): Boolean = after < maxRetries

    private companion object {
        // Ограничивает показатель сдвига, чтобы множитель не рос без предела.
        const val MAX_SHIFT = 30
    }
}
