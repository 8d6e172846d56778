package ai.elbedor.shared.live

import ai.elbedor.shared.config.validHttpUrl
import io.ktor.http.URLBuilder
import io.ktor.http.appendPathSegments
import io.ktor.http.encodedPath

/**
 * Построение URL HLS-плейлиста эфира.
 */
public object LiveStream {
    private const val MANIFEST = "index.m3u8"

    /** Хосты, которые считаются loopback. */
    private val LOOPBACK_HOSTS = setOf("localhost", "127.0.0.1", "::1")

    /**
     * URL плейлиста эфира, построенный из [base].
     *
     * Если хост [base] — loopback, а [loopbackReplacementHost] задан, непуст и сам не loopback,
     * хост заменяется на него. Если путь не оканчивается на `.m3u8`, дописывается `index.m3u8`.
     * Возвращает `null`, если [base] не является валидным http(s)-URL.
     */
    public fun playbackUrl(base: String?, loopbackReplacementHost: String?): String? {
        // A null base becomes an empty string and goes through the same check. A trailing slash is
        // removed before validation.
        val trimmed = validHttpUrl(base?.trim()?.removeSuffix("/") ?: "") ?: return null
        // If URLBuilder throws on this input, the result is null.
        val url = runCatching { URLBuilder(trimmed) }.getOrElse { return null }
        val fallback = loopbackReplacementHost
            ?.trim()
            ?.takeIf { it.isNotEmpty() && !isLoopback(it) }
        if (fallback != null && isLoopback(url.host)) {
            url.host = fallback
        }
        if (!url.encodedPath.endsWith(".m3u8")) {
            url.appendPathSegments(MANIFEST)
        }
        return url.buildString()
    }

    /**
     * IPv6-хост может прийти в квадратных скобках (`[::1]`) или без них (`::1`) — проверяем оба.
     */
    private fun isLoopback(host: String): Boolean {
        // Lowercasing lets `LOCALHOST` match.
        val lower = host.lowercase()
        return lower.removePrefix("[").removeSuffix("]") in LOOPBACK_HOSTS
    }
}
