/*
 * Wraps a base API client so each call carries the stored access token, gets a single
 * refresh-and-retry on a 401, and passes refreshed or cleared tokens to a callback. Request
 * methods mostly go through withAccess, and listing endpoints go through allPages, which walks
 * numbered pages. One Mutex is shared by logout, ensureFreshAccess and the 401 path. Each of those
 * rechecks the token after taking the lock, so concurrent callers that saw the same token start
 * only one refresh. Tokens live in one volatile field written by signIn, refresh and logout.
 */
package ai.elbedor.shared.auth

import ai.elbedor.shared.api.ApiException
import ai.elbedor.shared.api.ApiPaths
import ai.elbedor.shared.api.ElbedorApi
import ai.elbedor.shared.phonecamera.PhoneCamera
import ai.elbedor.shared.phonecamera.PhoneCameraApi
import ai.elbedor.shared.phonecamera.PhoneCameraPlace
import ai.elbedor.shared.phonecamera.PublishSession
import ai.elbedor.shared.places.CameraLiveStatus
import ai.elbedor.shared.places.ElbedorCamera
import ai.elbedor.shared.places.ElbedorPlace
import ai.elbedor.shared.routersetup.RouterBinding
import io.ktor.http.HttpMethod
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.time.Clock
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The signed-in API client: [ElbedorApi] wrapped with the bearer token and the proactive refresh.
 */
class AuthorizedApi(
    val api: ElbedorApi,
    tokens: AuthTokens?,
    private val onTokensChanged: suspend (AuthTokens?) -> Unit,
    private val nowEpochSeconds: () -> Long = { Clock.System.now().epochSeconds },
) : PhoneCameraApi {
    // Volatile so reads outside refreshLock see the latest write; refresh and logout write under
    // the lock, signIn does not.
    @Volatile
    var tokens: AuthTokens? = tokens
        private set

    // Serializes refreshes and logout so callers holding the same expired token don't each send a
    // refresh request.
    private val refreshLock = Mutex()

    val accessToken: String?
        get() = tokens?.access

    // Stores nothing; the returned tokens only take effect once passed to signIn.
    suspend fun login(code: String): MobileLoginResponse = api.login(code)

    // Sets the tokens directly, without taking refreshLock and without calling onTokensChanged.
    fun signIn(tokens: AuthTokens) {
        this.tokens = tokens
    }

    /** Fetches the signed-in user's profile. */
    suspend fun profile(): ElbedorUser =
        withAccess { access ->
            api.request(HttpMethod.Get, "auth/profile", ElbedorUser.serializer(),
                accessToken = access)
        }

    /** Best-effort ping; any failure other than cancellation is ignored. */
    suspend fun pingApp() {
        // Cancellation is caught first and rethrown so the catch-all below cannot swallow it.
        try {
            withAccess { access ->
                api.execute(HttpMethod.Post, "auth/mobile/ping/", accessToken = access)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Advisory.
        }
    }

    // Paged through allPages, so the result can be cut off at MAX_PAGES pages.
    suspend fun places(): List<ElbedorPlace> = allPages("places/", ElbedorPlace.serializer())

    suspend fun cameras(placeId: Long): List<ElbedorCamera> =
        allPages(ApiPaths.placeCameras(placeId), ElbedorCamera.serializer())

    // A single unpaged request whose list is decoded directly as a JSON array.
    suspend fun cameraLiveStatuses(placeId: Long): List<CameraLiveStatus> =
        withAccess { access ->
            api.request(
                HttpMethod.Get,
                ApiPaths.placeCamerasLiveStatus(placeId),
                ListSerializer(CameraLiveStatus.serializer()),
                accessToken = access,
            )
        }

    /** The ticket for the live stream, or null when signed out. */
    suspend fun wsTicket(access: String?): String? {
        // Only checks that a session exists; the request uses the caller's access value and
        // bypasses withAccess, so a 401 here is not retried.
        tokens ?: return null
        return api.request(HttpMethod.Post, "auth/ws-ticket", WsTicket.serializer(),
            accessToken = access).ticket
    }

    /** Registers the router binding with the backend. */
    suspend fun bindRouter(binding: RouterBinding) {
        // The BoundRouter response is decoded but discarded.
        withAccess { access ->
            api.request(HttpMethod.Post, "router-setup/place-routers/", BoundRouter.serializer(),
                body = binding.toJson(), accessToken = access)
        }
    }

    /** Returns null when the backend itself answers 404, meaning this device has no Phone Camera. */
    override suspend fun currentPhoneCamera(deviceId: String): PhoneCamera? =
        try {
            withAccess { access ->
                api.request(
                    HttpMethod.Get,
                    "phone-cameras/current/",
                    PhoneCamera.serializer(),
                    extraHeaders = mapOf(DEVICE_ID_HEADER to deviceId),
                    accessToken = access,
                )
            }
        } catch (error: ApiException) {
            // Only a 404 flagged isBackendError becomes null; other statuses, and a 404 not so
            // flagged, propagate.
            if (error.status == 404 && error.isBackendError) null else throw error
        }

    // Unpaged, like cameraLiveStatuses.
    override suspend fun phoneCameraPlaces(): List<PhoneCameraPlace> =
        withAccess { access ->
            api.request(
                HttpMethod.Get,
                "phone-cameras/places/",
                ListSerializer(PhoneCameraPlace.serializer()),
                accessToken = access,
            )
        }

    override suspend fun createPhoneCamera(placeId: Long, cameraName: String, deviceId: String): PhoneCamera =
        withAccess { access ->
            api.request(
                HttpMethod.Post,
                "phone-cameras/",
                PhoneCamera.serializer(),
                body = buildJsonObject {
                    // Body keys are snake_case, unlike the Kotlin parameter names.
                    put("place_id", placeId)
                    put("camera_name", cameraName)
                    put("device_id", deviceId)
                },
                accessToken = access,
            )
        }

    // The path is built from the camera's place and camera ids, while the device id goes in the
    // body.
    override suspend fun startPublishSession(camera: PhoneCamera, deviceId: String): PublishSession =
        withAccess { access ->
            api.request(
                HttpMethod.Post,
                ApiPaths.publishSession(camera.placeId, camera.cameraId),
                PublishSession.serializer(),
                body = buildJsonObject { put("device_id", deviceId) },
                accessToken = access,
            )
        }

    // The response body is not decoded; execute is used because only success or failure matters.
    override suspend fun stopPublishSession(camera: PhoneCamera, deviceId: String) {
        withAccess { access ->
            api.execute(
                HttpMethod.Post,
                ApiPaths.publishSessionStop(camera.placeId, camera.cameraId),
                body = buildJsonObject { put("device_id", deviceId) },
                accessToken = access,
            )
        }
    }

    /** Revokes the refresh token on the backend and clears the local session. */
    suspend fun logout() {
        // Holding the lock prevents a refresh from storing new tokens after logout has cleared
        // them.
        refreshLock.withLock {
            val refresh = tokens?.refresh
            if (refresh != null) {
                try {
                    api.logout(refresh)
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    // Best effort; the session is cleared locally regardless.
                }
                // Reached whether the revoke succeeded or failed, but not on cancellation, which
                // leaves the tokens in place.
                tokens = null
            }
        }
    }

    /**
     * Renews the token before it expires rather than meet the 401, or at once when [force] is
     * set. A caller that waited on the lock does nothing if the token was replaced meanwhile.
     */
    suspend fun ensureFreshAccess(force: Boolean = false) {
        // The token is captured before locking so a caller that waited can tell whether someone
        // else already refreshed.
        val current = tokens ?: return
        refreshLock.withLock {
            val latest = tokens ?: return
            // A different access token means another caller refreshed while this one waited.
            if (latest.access != current.access) return
            val expiry = Jwt.expiresAt(latest.access)
            // A missing expiry forces a refresh. Example: expiry 1000 and now 950 leaves 50 < 60,
            // so it refreshes; at now 930, 70 ≥ 60, so it does not.
            if (force || expiry == null || expiry - nowEpochSeconds() < FRESHNESS_MARGIN_SECONDS) {
                // A backend rejection inside refresh still clears tokens; only the exception is
                // dropped here.
                try {
                    refresh(latest)
                } catch (error: CancellationException) {
                    throw error
                } catch (_: ApiException) {
                    // Reactive handling of the request decides what the failure means.
                }
            }
        }
    }

    /** Runs [call] with the current access token; after a 401 it refreshes once and retries. */
    suspend fun <T> withAccess(call: suspend (access: String?) -> T): T {
        // The token actually sent is kept so refreshAfterUnauthorized can tell whether it was
        // already replaced.
        val used = tokens?.access
        return try {
            call(used)
        } catch (error: ApiException) {
            // Without a stored refresh token, the 401 is final.
            if (error.status != 401 || tokens?.refresh == null) throw error
            if (!refreshAfterUnauthorized(used)) throw error
            // Retried exactly once; a second 401 propagates to the caller.
            call(tokens?.access)
        }
    }

    // Returns true when a usable newer token exists and false when there is no session left. A
    // transport failure inside refresh propagates instead and replaces the original 401.
    private suspend fun refreshAfterUnauthorized(usedAccess: String?): Boolean =
        refreshLock.withLock {
            val current = tokens ?: return@withLock false
            // Another caller already refreshed past the token that failed, so retrying with the
            // stored one is enough.
            if (current.access != usedAccess) return@withLock true
            refresh(current)
            // Null here means the backend rejected the refresh and refresh cleared the session.
            tokens != null
        }

    /** Signs out only when the backend itself rejects the refresh; transport failures keep tokens. */
    private suspend fun refresh(current: AuthTokens) {
        try {
            // NonCancellable so a cancelled caller can't abandon the exchange between receiving
            // new tokens and storing and reporting them.
            withContext(NonCancellable) {
                val refreshed = try {
                    api.refreshTokens(current.refresh)
                } catch (error: ApiException) {
                    // Only 400 and 401 count as the backend rejecting the refresh token; other
                    // statuses propagate with tokens kept.
                    if (error.status != 400 && error.status != 401) throw error
                    // A 400 or 401 not flagged isBackendError is reported as a transport failure,
                    // and the tokens are kept.
                    if (!error.isBackendError) throw ApiException.transport(error)
                    tokens = null
                    onTokensChanged(null)
                    return@withContext
                }
                tokens = refreshed
                onTokensChanged(refreshed)
            }
        } finally {
            // Rethrows the caller's cancellation once the non-cancellable block ends, so
            // cancellation is delayed rather than lost.
            coroutineContext.ensureActive()
        }
    }

    private suspend fun <T> allPages(path: String, serializer: KSerializer<T>): List<T> {
        val pageSerializer = Page.serializer(serializer)
        val items = mutableListOf<T>()
        // Pages are 1-based and requested with page and page_size query parameters.
        var page = 1
        while (true) {
            val response = withAccess { access ->
                api.request(
                    HttpMethod.Get,
                    path,
                    pageSerializer,
                    query = listOf("page" to "$page", "page_size" to "$PAGE_SIZE"),
                    accessToken = access,
                )
            }
            items.addAll(response.results)
            // Only whether next is present is used, never its URL. With the constants below, at
            // most 50 × 100 = 5000 items are returned, and the walk stops silently at page 50 even
            // if more remain.
            if (response.next == null || page >= MAX_PAGES) return items
            page++
        }
    }

    /** The router the backend accepted; only its id is read. */
    @Serializable
    private data class BoundRouter(val id: Long)

    // next defaults to null, so a response without that field ends the walk after one page.
    @Serializable
    private data class Page<T>(val results: List<T>, val next: String? = null)

    // Only the ticket field is decoded from the ticket response.
    @Serializable
    private data class WsTicket(val ticket: String)

    companion object {
        /**
         * Sent as page_size on every page request.
         */
        const val PAGE_SIZE = 100

        /** Bounds a listing against a server that never stops offering a next page. */
        const val MAX_PAGES = 50

        /**
         * Sent only by currentPhoneCamera; the other phone-camera calls send the device id in the
         * body instead.
         */
        const val DEVICE_ID_HEADER = "X-Device-Id"

        /** Tokens expiring within this many seconds are refreshed ahead of use. */
        const val FRESHNESS_MARGIN_SECONDS = 60L
    }
}
