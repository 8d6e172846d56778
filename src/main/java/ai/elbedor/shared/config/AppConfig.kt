package ai.elbedor.shared.config

import io.ktor.http.URLBuilder
import io.ktor.http.Url
import io.ktor.http.appendPathSegments
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * Runtime configuration resolved from the selected environment plus any user overrides.
 */
data class AppConfig(
    val environment: AppEnvironment,
    val overrides: ConfigOverrides = ConfigOverrides(),
) {
    /** Effective REST API base URL. The override wins only when it is a valid http(s) URL. */
    val apiBaseUrl: String
        get() = validHttpUrl(overrides.apiBaseUrl) ?: environment.defaultApiBaseUrl

    /** Effective web UI origin. The override wins only when it is a valid http(s) URL. */
    val webUrl: String
        get() = validHttpUrl(overrides.webUrl) ?: environment.defaultWebUrl

    /** Browser archive URL of a camera in the web UI. */
    fun cameraArchiveUrl(placeId: Long, cameraId: Long): String =
        URLBuilder(webUrl).appendPathSegments(
            "places",
            placeId.toString(),
            "cameras",
            cameraId.toString(),
        ).buildString()

    /** Web UI login URL for the mobile app, carrying the given state. */
    fun mobileLoginUrl(state: String): String =
        URLBuilder(webUrl).appendPathSegments("settings").apply {
            // Ktor percent-encodes query parameters when the URL is built, so state may hold any
            // characters.
            parameters.append("tab", "mobile")
            parameters.append("state", state)
        }.buildString()

    /** Host serving HLS streams; falls back to the API host when no override is set. */
    val hlsHost: String
        get() = hostOnly(overrides.hlsHost).ifEmpty { Url(apiBaseUrl).host }

    /** The overridden timeout, clamped to at least [MIN_REQUEST_TIMEOUT], or the default. */
    val requestTimeout: Duration
        get() = overrides.requestTimeout?.coerceAtLeast(MIN_REQUEST_TIMEOUT) ?: DEFAULT_REQUEST_TIMEOUT

    companion object {
        /**
         * Used when no timeout override is set at all.
         */
        val DEFAULT_REQUEST_TIMEOUT: Duration = 20.seconds
        /**
         * Floor shared with ConfigOverrides.normalized. An override of 200 ms becomes 1 s both
         * when stored and when read.
         */
        val MIN_REQUEST_TIMEOUT: Duration = 1.seconds
    }
}
