/*
 * Drives the whole app through AppDriver against an ElbedorServer loaded from a JSON stub, then
 * checks both what the screens show and what the server logged. Each test signs in, acts by
 * tapping visible texts, and asserts on driver.texts() and server.requestLog(), whose entries read
 * "METHOD path -> status". setUp starts the server, turns animations off and installs trust for
 * the server's certificate, keeping the previous SSL default. tearDown closes the running app,
 * puts that default back and stops the server. Relay puts a TCP hop in front of the server, so
 * tests can cut the network and bring it back.
 */
package ai.elbedor.app.ui.home

import ai.elbedor.app.AppDriver
import ai.elbedor.app.R
import android.Manifest
import android.provider.Settings
import androidx.activity.ComponentActivity
import ai.elbedor.app.ElbedorApplication
import ai.elbedor.shared.api.ApiException
import ai.elbedor.shared.auth.AppSession
import ai.elbedor.shared.config.Keys
import ai.elbedor.shared.storage.AndroidSettingsStore
import android.net.NetworkCapabilities
import android.os.SystemClock
import android.view.MotionEvent
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import kotlin.concurrent.thread
import elbedorserver.ElbedorServer
import javax.net.ssl.SSLContext
import kotlinx.coroutines.runBlocking
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf

/** Tabs, Home, a place's cameras, the settings sheet and logout, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainScreensTest {
    private lateinit var server: ElbedorServer
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The SSLContext returned by AppDriver.trustStandIn; tearDown sets it back as the default so
     * later tests start with the same one.
     */
    private lateinit var defaultSsl: SSLContext

    @Before
    fun setUp() {
        // A fresh server for every test, so request logs, tokens and camera states do not carry
        // over between tests.
        server = ElbedorServer(File("stubs/elbedor-server.json")).start()
        // Animations off, as in a device's developer options.
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        // The RTMPS ingest of the stand-in has its own certificate.
        defaultSsl = AppDriver.trustStandIn(server)
    }

    /** The app running now; ended after the test so that nothing it left queued reaches the next one. */
    private var running: AppDriver? = null

    @After
    fun tearDown() {
        // The app is closed first, then the SSL default is restored, and the server is stopped
        // last.
        running?.close()
        SSLContext.setDefault(defaultSsl)
        server.stop()
    }

    /**
     * Formats a string resource with arguments, so the tests compare against the same text the app
     * displays.
     */
    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)

    /**
     * ANDROID_ID is set before launch, so the app starts with that device id. The places header is
     * awaited in uppercase because that is how the screen renders it.
     */
    private fun signIn(userId: Long = 1, deviceId: String = "anna-phone-0001"): AppDriver {
        val driver = AppDriver(server)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, deviceId)
        running = driver.launch()
        driver.signIn(userId)
        driver.waitForText(text(R.string.home_places_header).uppercase())
        return driver
    }

    /**
     * Counts log entries that start with the prefix, so a prefix without " -> status" counts every
     * outcome of that request.
     */
    private fun served(request: String) = server.requestLog().count { it.startsWith(request) }

    @Test
    fun homeShowsTheProfileAndPlacesAndAPlaceShowsItsCamerasWithPolledStatuses() {
        val driver = signIn()
        driver.waitToSee("Дача")
        val home = driver.texts()
        // Each expected text is checked on its own, and the message shows the whole screen when
        // one is missing.
        listOf("Анна Смирнова", "anna.smirnova@example.com", text(R.string.home_router_setup), "Дом", "Москва, ул. Лесная, 5, кв. 12")
            .forEach { assertTrue("$it on $home", it in home) }
        // Coil loads the avatar and the place images from the stand-in.
        driver.waitUntil("the images") { served("GET /media/avatars/1.png -> 200") >= 1 && served("GET /media/places/2.png -> 200") >= 1 }
        // Signing in must have pinged the server at least once by the time Home shows.
        assertTrue(served("POST /api/v1/auth/mobile/ping/ -> 200") >= 1)

        driver.tap("Дом")
        driver.waitToSee("Прихожая")
        // Statuses in screen order: the place's first two cameras online, the third offline.
        assertEquals(listOf(text(R.string.camera_online), text(R.string.camera_online), text(R.string.camera_offline)),
            driver.texts().filter { it == text(R.string.camera_online) || it == text(R.string.camera_offline) })
        // Exactly one thumbnail request for camera 11, whatever its status.
        driver.waitUntil("the thumbnails") { served("GET /media/cameras/11.png") == 1 }
        // The poll comes every 15 s while the screen is started and brings the new status.
        server.setCameraOnline(11, false)
        // Waits up to 45 s, three poll periods, for a second offline status. The assert below then
        // requires that the single live-status request was enough to bring the change.
        driver.waitUntil("the next poll", 45_000) { driver.texts().count { it == text(R.string.camera_offline) } == 2 }
        assertEquals(1, served("GET /api/v1/places/1/cameras/live-status/ -> 200"))

        driver.tap("Кухня")
        driver.waitToSee(text(R.string.live_archive))
    }

    @Test
    fun theCameraTabShowsWhileAvailableBackReturnsToObjectsAndObjectsAgainPopsHome() {
        val driver = signIn()
        driver.waitToSee(text(R.string.tab_camera_mode))
        driver.tap("Дом")
        driver.waitToSee("Прихожая")
        driver.tap(text(R.string.tab_camera_mode))
        driver.waitToSee(text(R.string.camera_mode_create))
        (driver.activity as ComponentActivity).onBackPressedDispatcher.onBackPressed()
        // Back from camera mode returns to the place's cameras, not to Home.
        driver.waitToSee("Прихожая")
        driver.tap(text(R.string.tab_objects))
        driver.waitToSee("Дача")
        // Tapping Objects while already in that tab pops back to Home, so the place's cameras are
        // no longer shown.
        assertFalse("Прихожая" in driver.texts())

    }

    @Test
    fun theSettingsSheetShowsTheVersionAndLogoutStopsTheBroadcastRevokesAndShowsLogin() {
        // Granted up front so starting the broadcast shows no permission prompts.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        // A second user with its own device id, so the logout dialog below names that user's
        // phone.
        val driver = signIn(2, "ivan-phone-0001")
        driver.tap(text(R.string.home_settings_description))
        driver.waitToSee(text(R.string.settings_version, "1.0.0 (5234)", "Прод"))
        assertTrue("ivan.petrov@example.com" in driver.texts())
        driver.tap(text(R.string.settings_logout))
        driver.waitToSee(text(R.string.settings_logout_confirm))
        // Cancel keeps the session; the sheet is then closed with Done.
        driver.tap(text(R.string.action_cancel))
        driver.tap(text(R.string.settings_done))
        driver.waitUntil("the sheet to close") { text(R.string.settings_title) !in driver.texts() }

        driver.tap(text(R.string.tab_camera_mode))
        driver.tap(text(R.string.camera_mode_start))
        // These dialogs appear only in some network or battery states, so each one is tapped only
        // if it shows.
        driver.tapIfShown(text(R.string.camera_mode_cellular_continue))
        driver.tapIfShown(text(R.string.camera_mode_battery_later))
        // Connecting the broadcast can take longer than the default 15 s wait.
        driver.waitToSee(text(R.string.camera_mode_status_connected), 30_000)
        driver.tap(text(R.string.tab_objects))
        driver.tap(text(R.string.home_settings_description))
        driver.tap(text(R.string.settings_logout))
        // Logging out during a broadcast shows a separate dialog that names the device.
        driver.waitToSee(text(R.string.camera_mode_logout_title))
        assertTrue(text(R.string.camera_mode_logout_text, "Телефон Ивана") in driver.texts())
        driver.tap(text(R.string.settings_logout_action))

        driver.waitToSee(text(R.string.login_title))
        driver.waitUntil("the revocation") { served("POST /api/v1/auth/logout -> 200") == 1 }
        val log = server.requestLog()
        // indexOf returns -1 for a missing entry, so this single range check requires the stop
        // request to be present and to come before the logout.
        assertTrue(log.indexOf("POST /api/v1/places/3/cameras/32/publish-session/stop/ -> 200") in 0 until log.indexOf("POST /api/v1/auth/logout -> 200"))
        // Every publish session the server created must have been stopped.
        assertTrue(server.publishSessions().all { it.stopped })
        val secure = (app as ElbedorApplication).secureStore
        // Logout must also remove both tokens from the secure store, not only show the login
        // screen.
        runBlocking { assertEquals(null, secure.get(AppSession.ACCESS_KEY)); assertEquals(null, secure.get(AppSession.REFRESH_KEY)) }
    }

    @Test
    fun aPullReloadsAFailedLoadShowsItsRetryAndARestoredNetworkRetries() {
        // Signs in through the relay, so the test can later take the network down.
        val relay = Relay(server.port)
        val driver = signInThrough(relay)
        driver.pullDown()
        // Two places loads: one from sign-in and one from the pull.
        driver.waitUntil("the reload") { served("GET /api/v1/places/ -> 200") == 2 }
        // The indicator stays up for 0.7 s after a quick reload, and takes no pull meanwhile.
        Thread.sleep(1_000)
        driver.idle()

        // A failed refresh keeps the places and tells why under them.
        relay.up = false
        driver.pullDown()
        driver.waitToSee(ApiException.NO_CONNECTION_MESSAGE)
        // The failed refresh leaves the profile and places that were already loaded on screen.
        assertTrue("Анна Смирнова" in driver.texts() && "Дача" in driver.texts())

        // A start without network shows the failed profile with its retry; the network coming back retries.
        val restarted = driver.restart().also { running = it }
        restarted.waitToSee(text(R.string.home_user_failed))
        assertTrue(text(R.string.action_retry) in restarted.texts())
        relay.up = true
        // A new default network with internet, as when Wi-Fi comes back.
        restarted.wifi(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        restarted.idle()
        restarted.waitToSee("Дача")
        assertTrue("Анна Смирнова" in restarted.texts())
        // Stops the relay's accept loop and drops its connections.
        relay.close()
    }

    @Test
    fun aPlaceWhoseCamerasFailedToLoadRetriesOnTap() {
        val relay = Relay(server.port)
        val driver = signInThrough(relay)
        // Only the place's camera load fails; Home is already on screen.
        relay.up = false
        driver.tap("Дом")
        driver.waitToSee(text(R.string.action_retry))
        relay.up = true
        driver.tap(text(R.string.action_retry))
        driver.waitToSee("Прихожая")
        relay.close()
    }

    @Test
    fun a401RefreshesOnceAndRetriesAStartWithStoredTokensPingsAndARejectedRefreshEndsTheSession() {
        val driver = signIn()
        // The next API call returns 401. The app must refresh once and repeat the same request,
        // which gives exactly the last three API entries checked below.
        server.expireAccessTokens()
        driver.tap("Дом")
        driver.waitToSee("Прихожая")
        assertEquals(listOf("GET /api/v1/places/1/cameras/ -> 401", "POST /api/v1/auth/token/refresh -> 200", "GET /api/v1/places/1/cameras/ -> 200"),
            server.requestLog().filter { "/api/" in it }.takeLast(3))

        // Ping count before the restart, so the new process's ping can be told apart.
        val pings = server.pings().size
        val restarted = driver.restart().also { running = it }
        restarted.waitToSee("Дача")
        // The restarted process pings using its stored tokens, without signing in again.
        restarted.waitUntil("the ping of the new process") { server.pings().size == pings + 1 }

        // Refresh is now rejected: the session ends with its message and the login screen, after
        // exactly one refresh attempt.
        server.revokeAllSessions()
        restarted.tap("Дача")
        restarted.waitToSee("Сессия истекла. Войдите заново.")
        assertTrue(text(R.string.login_title) in restarted.texts())
        assertEquals(1, served("POST /api/v1/auth/token/refresh -> 401"))
    }

    /** Signs in with the app pointed at [relay] instead of the stand-in itself. */
    private fun signInThrough(relay: Relay): AppDriver {
        // AppDriver without a server; the base and web URLs are written to settings before launch
        // so that the app talks to the relay.
        val driver = AppDriver()
        runBlocking {
            AndroidSettingsStore(app).write(mapOf(Keys.API_BASE_URL to "http://127.0.0.1:${relay.port}/api/v1", Keys.WEB_URL to "http://127.0.0.1:${relay.port}"))
        }
        running = driver.launch()
        driver.signIn(server = server)
        driver.waitToSee("Дача")
        return driver
    }

    /** Drags the screen down from its upper part, as a finger pulls to refresh. */
    private fun AppDriver.pullDown() {
        // The gesture starts a quarter of the way down the window's middle column and moves 300 px
        // in total.
        val view = activity.window.decorView
        val x = view.width / 2f
        val top = view.height / 4f
        // Every event carries the same down time, so they form one gesture.
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, y: Float) {
            val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0)
            view.dispatchTouchEvent(event)
            event.recycle()
        }
        send(MotionEvent.ACTION_DOWN, top)
        // Twenty moves of 15 px, with 20 ms of looper time between them, so the drag is seen as a
        // steady pull and not a jump.
        for (step in 1..20) {
            idle(20)
            send(MotionEvent.ACTION_MOVE, top + step * 15f)
        }
        // The release is at the final point, top + 300.
        send(MotionEvent.ACTION_UP, top + 300f)
        idle()
    }

    /** A TCP relay to the stand-in whose network can go down: then it drops every connection. */
    private class Relay(private val target: Int) : AutoCloseable {
        /**
         * Port 0 picks a free port; the relay only listens on loopback, with a backlog of 50.
         */
        private val socket = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        /**
         * Both sockets of every relayed connection, so taking the network down can close them all;
         * access goes through the list's own lock.
         */
        private val open = Collections.synchronizedList(mutableListOf<Socket>())
        val port: Int get() = socket.localPort

        @Volatile
        var up = true
            set(value) {
                field = value
                // The setter only closes sockets on the way down; setting it back to true only
                // lets new connections through.
                if (!value) synchronized(open) { open.forEach { it.close() }; open.clear() }
            }

        init {
            // Accept loop on a daemon thread, ending when accept throws once the server socket is
            // closed.
            thread(isDaemon = true) {
                while (true) {
                    val client = runCatching { socket.accept() }.getOrNull() ?: break
                    // While down, a client is accepted and closed at once, so the app sees a
                    // dropped connection.
                    if (!up) { client.close(); continue }
                    val upstream = Socket(InetAddress.getLoopbackAddress(), target)
                    open += listOf(client, upstream)
                    // One pipe thread per direction.
                    pipe(client, upstream)
                    pipe(upstream, client)
                }
            }
        }

        /**
         * Copies until end of stream or an error, then closes both sockets so the opposite pipe
         * ends as well.
         */
        private fun pipe(from: Socket, to: Socket) = thread(isDaemon = true) {
            runCatching { from.getInputStream().copyTo(to.getOutputStream()) }
            runCatching { from.close(); to.close() }
        }

        override fun close() {
            // Dropping connections first, then closing the server socket, ends both the pipes and
            // the accept loop.
            up = false
            socket.close()
        }
    }

    /**
     * Waits up to 15 s by default; the timeout message names the text.
     */
    private fun AppDriver.waitToSee(text: String, timeoutMillis: Long = 15_000) =
        waitUntil("'$text'", timeoutMillis) { text in texts() }

    private fun AppDriver.tapIfShown(text: String) {
        // Checks up to 10 times, idling between checks, and taps the first time the text shows; if
        // it never shows, nothing happens.
        repeat(10) { if (text in texts()) return tap(text) else idle() }
    }
}
