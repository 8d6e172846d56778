package ai.elbedor.shared.config

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

/**
 * Persisted per-field overrides, each applied independently to the environment defaults:
 * a blank string means "use the environment default".
 */
data class ConfigOverrides(
    val apiBaseUrl: String = "",
    val webUrl: String = "",
    val hlsHost: String = "",
    val requestTimeout: Duration? = null,
) {
    /** Trims the URLs, reduces the HLS host to a bare host and clamps the timeout to whole milliseconds. */
    internal fun normalized(): ConfigOverrides = copy(
        apiBaseUrl = apiBaseUrl.trim(),
        webUrl = webUrl.trim(),
        hlsHost = hostOnly(hlsHost),
        requestTimeout = requestTimeout?.coerceAtLeast(AppConfig.MIN_REQUEST_TIMEOUT)
            ?.inWholeMilliseconds
            ?.milliseconds,
    )
}
