package ai.elbedor.shared.api

import io.ktor.http.Url
import io.ktor.http.URLBuilder
import io.ktor.http.appendPathSegments

// Build the full URL for an api-relative [path] at [baseUrl], then append [query] pairs.
// Returned as a [Url] so it can be passed straight to `client.get(url) { }`.
fun apiUrl(
    baseUrl: String,
    path: String,
    query: List<Pair<String, String>> = emptyList(),
): Url =
    URLBuilder(baseUrl)
        .apply {
            // Slashes in path split it into segments added after baseUrl's own path.
            appendPathSegments(path)
            // Repeated keys stay as separate pairs.
            query.forEach { (k, v) -> parameters.append(k, v) }
        }
        .build()
