@file:JvmName("AppConfigKt")

package ai.elbedor.shared.config

import io.ktor.http.Url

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
