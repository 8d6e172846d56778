/*
 * Checks the rules beneath the Home and place screens. These are AuthorizedApi's paging of places,
 * how PlaceCameras treats request order and status age, and AppSession's phases across a login, a
 * failed reload and a restart with stored tokens. Servers started by start() are tracked in
 * servers and stopped after each test. scope, the background scope handed to AppSession, is
 * cancelled at the same point so its work does not outlive the test. Server data comes from
 * stubs/elbedor-server.json unless a test writes its own copy.
 */
package ai.elbedor.shared.auth

import ai.elbedor.shared.api.ApiException
import ai.elbedor.shared.api.ElbedorApi
import ai.elbedor.shared.config.AppConfig
import ai.elbedor.shared.config.AppEnvironment
import ai.elbedor.shared.config.BuildType
import ai.elbedor.shared.config.ConfigOverrides
import ai.elbedor.shared.config.ConfigRepository
import ai.elbedor.shared.config.Keys
import ai.elbedor.shared.phonecamera.AndroidDeviceIdProvider
import ai.elbedor.shared.places.CameraLiveStatus
import ai.elbedor.shared.places.ElbedorCamera
import ai.elbedor.shared.routersetup.AndroidLanNetwork
import ai.elbedor.shared.routersetup.AndroidSetupSockets
import ai.elbedor.shared.storage.AndroidSecureStore
import ai.elbedor.shared.storage.AndroidSettingsStore
import android.app.Application
import androidkeystore.AndroidKeyStoreStandIn
import elbedorserver.ElbedorServer
import java.io.File
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules under Home and the place screen: paging, the age of camera statuses, the session phases. */
@RunWith(RobolectricTestRunner::class)
class SessionRulesTest {
    private val servers = mutableListOf<ElbedorServer>()
    /**
     * With SupervisorJob, one failed child does not cancel the others launched on this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @After
    fun stop() {
        scope.cancel()
        servers.forEach { it.stop() }
    }

    /**
     * Each server also gets the p12 keystore file and is registered for shutdown.
     */
    private fun start(data: File = File("stubs/elbedor-server.json")) = ElbedorServer(data, keystoreFile = File("stubs/elbedor-stub.p12")).start().also { servers += it }

    private fun config(server: ElbedorServer) =
        AppConfig(AppEnvironment.PROD, ConfigOverrides(apiBaseUrl = server.apiBaseUrl, webUrl = server.webUrl))

    @Test
    fun placesArePagedUntilTheServerNamesNoNextPage() = runBlocking {
        // 230 places for the first user: pages of 100, 100 and 30.
        val data = Json.parseToJsonElement(File("stubs/elbedor-server.json").readText()).jsonObject
        // Ids 1 to 230, titled Место 1 to Место 230.
        val places = (1..230).map { id -> buildJsonObject { put("id", id); put("title", "Место $id") } }
        val users = data["users"] as JsonArray
        // The first user is given every place id, and the other users are kept as they were.
        val first = JsonObject(users[0].jsonObject + ("places" to JsonArray(places.map { it["id"]!! })))
        val file = File.createTempFile("elbedor-paging", ".json").apply {
            // Cameras are emptied so only the places matter, and the file is deleted when the JVM
            // exits.
            writeText(JsonObject(data + mapOf("places" to JsonArray(places), "users" to JsonArray(listOf(first) + users.drop(1)), "cameras" to JsonArray(emptyList()))).toString())
            deleteOnExit()
        }
        val server = start(file)
        val api = ElbedorApi(config(server))
        val authorized = AuthorizedApi(api, api.login(server.issueLoginCode()).tokens, onTokensChanged = {})
        // All 230 titles come back in id order, so the pages were joined without loss or
        // repetition.
        assertEquals((1..230).map { "Место $it" }, authorized.places().map { it.title })
        // The stand-in logs a request just after answering it.
        val served = { server.requestLog().count { it == "GET /api/v1/places/ -> 200" } }
        // Polls up to 100 times, 20 ms apart, for about two seconds at most, because the entry for
        // the last page may land after places() has returned.
        repeat(100) { if (served() < 3) Thread.sleep(20) }
        // Exactly three pages (100, 100 and 30), so no request went past the last page.
        assertEquals(3, served())
        api.close()
    }

    @Test
    fun statusesOfOlderRequestsAreDroppedAndAStatusUnconfirmedForAMinuteTurnsUnknown() {
        // Request 1 at 0 s loads camera 1 as online and camera 2 as offline.
        val loaded = PlaceCameras().withLoadedCameras(
            listOf(ElbedorCamera(1, "Вход", isOnline = true), ElbedorCamera(2, "Двор", isOnline = false)), request = 1, now = 0.seconds,
        )
        // A newer request's answer wins; a slower answer of an older one changes nothing.
        val polled = loaded.withLiveStatuses(listOf(CameraLiveStatus(1, false), CameraLiveStatus(2, null)), request = 3, now = 10.seconds)
        // Request 2 is older than the last applied request 3, so the same object comes back
        // unchanged.
        assertSame(polled, polled.withLiveStatuses(listOf(CameraLiveStatus(1, true)), request = 2, now = 11.seconds))
        assertEquals(listOf(false, false), polled.cameras.map { it.isOnline })
        // Camera 1 was confirmed at 10 s, camera 2 (no definite answer) last at 0 s: 60 s is still fresh.
        assertSame(polled, polled.withoutStaleStatuses(60.seconds))
        // At 61 s camera 2 is 61 s old and turns unknown, while camera 1, confirmed at 10 s, is 51
        // s old and stays false. By 71 s both are past 60 s.
        val aged = polled.withoutStaleStatuses(61.seconds)
        assertEquals(listOf(false, null), aged.cameras.map { it.isOnline })
        assertEquals(listOf(null, null), aged.withoutStaleStatuses(71.seconds).cameras.map { it.isOnline })
        // An ordinary reload keeps a confirmed status; a camera never confirmed starts unknown.
        val reloaded = polled.withLoadedCameras(
            listOf(ElbedorCamera(1, "Вход", isOnline = true), ElbedorCamera(3, "Гараж", isOnline = true)), request = 3, now = 20.seconds,
        )
        // Camera 1 keeps its confirmed false over the loaded true. Camera 3 is new, so it starts
        // null despite loading as true. Camera 2 is absent from the list and is gone.
        assertEquals(listOf(false, null), reloaded.cameras.map { it.isOnline })
    }

    @Test
    fun aSessionGoesFromLoggedOutToReadyKeepsReadyOnAFailedReloadAndAStartWithTokensStaysLoadingUntilLoaded() = runBlocking {
        val server = start()
        // Keystore support is installed for AndroidSecureStore, and the written settings point the
        // config at this server.
        val app = RuntimeEnvironment.getApplication() as Application
        AndroidKeyStoreStandIn.install()
        val settings = AndroidSettingsStore(app)
        settings.write(mapOf(Keys.API_BASE_URL to server.apiBaseUrl, Keys.WEB_URL to server.webUrl))
        // Each call builds an AppSession over the same settings, secure store files and keystore,
        // which is what a new process would find.
        suspend fun session() = AppSession.create(
            ConfigRepository.load(settings, BuildType.RELEASE), AndroidSecureStore(app), scope,
            AndroidLanNetwork(app), AndroidSetupSockets(), settings, AndroidDeviceIdProvider(app),
        )
        val first = session()
        // No tokens are stored yet, so the session starts logged out. login then moves it to READY
        // with the places loaded.
        assertEquals(SessionPhase.LOGGED_OUT, first.state.value.phase)
        first.login(server.issueLoginCode())
        assertEquals(SessionPhase.READY, first.state.value.phase)
        assertEquals(listOf("Дом", "Дача"), first.state.value.places.map { it.title })

        server.stop()
        // With the server gone the reload fails, but the session stays READY, keeps the loaded
        // user and only sets the connection error.
        first.reload()
        with(first.state.value) {
            assertEquals(SessionPhase.READY, phase)
            assertEquals("Анна Смирнова", user?.fullName)
            assertEquals(ApiException.NO_CONNECTION_MESSAGE, errorMessage)
        }

        // A new process finds the tokens: it loads, and without the server it stays loading with the error.
        val second = session()
        // The phase is LOADING already at creation, before bootstrap() runs.
        assertEquals(SessionPhase.LOADING, second.state.value.phase)
        second.bootstrap()
        with(second.state.value) {
            assertEquals(SessionPhase.LOADING, phase)
            // This session never loaded a user, so none is shown.
            assertNull(user)
            assertEquals(ApiException.NO_CONNECTION_MESSAGE, errorMessage)
        }
    }
}
