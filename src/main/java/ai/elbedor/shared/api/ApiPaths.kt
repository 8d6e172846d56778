package ai.elbedor.shared.api

import io.ktor.http.Url
import io.ktor.http.URLBuilder
import io.ktor.http.appendPathSegments

// App-facing endpoint paths, relative to the API base URL.
object ApiPaths {
    /**
     * Trailing slashes differ between paths; keep each exactly as written.
     */
    const val MOBILE_PING = "auth/mobile/ping/"
    const val MOBILE_LOGIN = "auth/mobile/login/"
    const val PROFILE = "auth/profile"
    const val TOKEN_REFRESH = "auth/token/refresh"
    const val WS_TICKET = "auth/ws-ticket"
    const val LOGOUT = "auth/logout"
    const val PLACES = "places/"
    fun placeCameras(placeId: Long) = "places/$placeId/cameras/"

    /**
     * For example, publishSession(3, 7) gives "places/3/cameras/7/publish-session/".
     */
    fun publishSession(placeId: Long, cameraId: Long) =
        "places/$placeId/cameras/$cameraId/publish-session/"
    fun placeCamerasLiveStatus(placeId: Long) = "places/$placeId/cameras/live-status/"
    fun publishSessionStop(placeId: Long, cameraId: Long) =
        "places/$placeId/cameras/$cameraId/publish-session/stop/"
    // Per-place router setup.
    // Phone-camera endpoints.
    const val PLACE_ROUTERS = "router-setup/place-routers/"
    const val PHONE_CAMERAS = "phone-cameras/"
    const val PHONE_CAMERA_CURRENT = "phone-cameras/current/"
    const val PHONE_CAMERA_PLACES = "phone-cameras/places/"
}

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
