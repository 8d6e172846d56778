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

private val HTTP_SCHEMES = listOf("http://", "https://")

/** Returns the trimmed URL when it is a parseable `http(s)` URL, otherwise null. */
fun validHttpUrl(raw: String): String? {
    val candidate = raw.trim()
    if (HTTP_SCHEMES.none { candidate.startsWith(it, ignoreCase = true) }) return null
    val authority = candidate.substringAfter("://")
    if (hostOnly(authority).isEmpty()) return null
    // Returns the trimmed text as given, not Ktor's re-serialised form.
    return runCatching { Url(candidate) }.getOrNull()?.let { candidate }
}

/** The bare host portion of text like `host`, `host:port`, `[v6]`, `ws://host:port/path`. */
fun hostOnly(raw: String): String {
    // Accept a full URL (strip the scheme) or a bare `host` / `host:port` / `[v6]` value, then cut
    // at the first path/query/fragment delimiter.
    val host = raw.trim().substringAfter("://").takeWhile { it !in "/?#" }
        .substringAfterLast('@')
    // "[::1]:8080" gives "[::1]". An unclosed bracket gives "".
    return if (host.startsWith("[")) host.substringBefore(']').let { if (host.contains(']')) "$it]" else "" }
    else host.substringBefore(':')
}
