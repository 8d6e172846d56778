/*
 * Exercises the Camera tab end to end under Robolectric: signing in with a given user and
 * ANDROID_ID, creating a phone camera in a place, and starting, reconnecting and stopping a
 * broadcast. It also covers the foreground service with its notification and the notice posted
 * after a reboot. Each test instance starts its own ElbedorServer and trusts it through
 * AppDriver.trustStandIn; tearDown sets the returned SSLContext back as the default. tearDown also
 * stops a broadcast while broadcasting is true, so each test sets the flag as soon as a click may
 * start one and clears it once the broadcast has stopped.
 */
package ai.elbedor.app.phonecamera

import ai.elbedor.app.AppDriver
import ai.elbedor.app.ElbedorApplication
import ai.elbedor.app.R
import ai.elbedor.shared.phonecamera.BroadcastState
import ai.elbedor.shared.phonecamera.PhoneCameraMode
import ai.elbedor.shared.storage.AndroidSettingsStore
import android.Manifest
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.NetworkCapabilities
import android.provider.Settings
import elbedorserver.ElbedorServer
import java.io.File
import javax.net.ssl.SSLContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The Camera tab as a person uses it, against the server stand-in and the RootEncoder stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhoneCameraTest {
    /**
     * JUnit creates a new instance for each test, so every test gets a freshly started server.
     */
    private val server = ElbedorServer(File("stubs/elbedor-server.json")).start()
    private lateinit var defaultSsl: SSLContext
    private val app get() = RuntimeEnvironment.getApplication() as ElbedorApplication
    /**
     * Looked up on each use through runBlocking, so it always reads the current session's phone
     * camera.
     */
    private val mode: PhoneCameraMode get() = runBlocking { app.session() }.phoneCamera

    @Before
    fun setUp() {
        // Animations off, as in a device's developer options: Robolectric runs the frames of an
        // endless animation (the pulsing badges) without end inside one idle.
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        // Keeps the SSLContext returned by trustStandIn so tearDown can make it the default again.
        defaultSsl = AppDriver.trustStandIn(server)
    }

    @After
    fun tearDown() {
        // Stops a broadcast the test left running before the driver is closed and the server
        // stops.
        if (broadcasting) runBlocking { mode.stopAndDeliver() }
        driver?.close()
        SSLContext.setDefault(defaultSsl)
        server.stop()
    }

    private var broadcasting = false
    private var driver: AppDriver? = null

    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)

    /**
     * ANDROID_ID is set before launch because it is the phone's device id. The account that owns
     * that id decides what the tab shows: user 1 on Ivan's phone only sees it named.
     */
    private fun signIn(userId: Long, deviceId: String): AppDriver {
        val driver = AppDriver(server).also { this.driver = it }
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, deviceId)
        driver.launch()
        driver.signIn(userId)
        // The Camera tab label appearing marks the end of sign-in.
        driver.waitForText(text(R.string.tab_camera_mode))
        return driver
    }

    /** Signs in as Ivan, whose phone is camera 32, with camera and microphone allowed. */
    private fun ivan(): AppDriver {
        // Granted in advance so the start click goes straight to the network and battery prompts
        // without a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        return signIn(2, "ivan-phone-0001")
    }

    private fun startBroadcast(driver: AppDriver) {
        driver.click(text(R.string.tab_camera_mode))
        // Start, then the cellular warning and the battery prompt. broadcasting is set before
        // waiting because the broadcast is already starting.
        driver.click(text(R.string.camera_mode_start))
        driver.click(text(R.string.camera_mode_cellular_continue))
        driver.click(text(R.string.camera_mode_battery_later))
        broadcasting = true
        driver.waitForText(text(R.string.camera_mode_status_connected))
    }

    @Test
    fun aCameraIsCreatedInAChosenPlace() {
        val driver = signIn(1, "anna-phone-0001")
        driver.click(text(R.string.tab_camera_mode))
        driver.waitForText("Дача")
        driver.click("Дача")
        driver.type("Кухня")
        driver.click(text(R.string.camera_mode_create))
        driver.waitForText(text(R.string.camera_mode_start))
        assertTrue(driver.texts().containsAll(listOf("Дача", "Кухня")))
        val created = server.phoneCameras().single { it.deviceId == "anna-phone-0001" }
        // The server recorded the new camera under place 2 and user 1.
        assertEquals(listOf(2L, 1L), listOf(created.placeId, created.userId))
        assertEquals("Кухня", created.name)
    }

    @Test
    fun anotherAccountsPhoneIsOnlyNamed() {
        val driver = signIn(1, "ivan-phone-0001")
        driver.click(text(R.string.tab_camera_mode))
        driver.waitForText(text(R.string.camera_mode_other_account))
        assertTrue(text(R.string.camera_mode_start) !in driver.texts())
    }

    @Test
    fun aBroadcastAsksItsPermissionsGoesLiveThroughTheIngestAndStops() {
        val driver = signIn(2, "ivan-phone-0001")
        driver.click(text(R.string.tab_camera_mode))
        val states = mutableListOf<BroadcastState>()
        // An unconfined collector records each broadcast state the moment it changes, including
        // Preparing, which a later read could miss.
        app.appScope.launch(Dispatchers.Unconfined) { mode.state.collect { states += it.broadcast } }
        driver.click(text(R.string.camera_mode_start))
        // The start click asks for all three permissions in one request. The result is fed back by
        // hand; IntArray(3) holds zeros, and 0 is PERMISSION_GRANTED.
        val asked = shadowOf(driver.activity).lastRequestedPermission
        assertEquals(
            listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS),
            asked.requestedPermissions.toList(),
        )
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        driver.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(3))
        driver.idle()
        // Robolectric's default network is cellular.
        assertTrue(text(R.string.camera_mode_cellular_title) in driver.texts())
        driver.click(text(R.string.camera_mode_cellular_continue))
        assertTrue(text(R.string.camera_mode_battery_title) in driver.texts())
        driver.click(text(R.string.camera_mode_battery_later))
        broadcasting = true
        driver.waitUntil("live with a bitrate") { driver.texts().any { it.startsWith("Битрейт: ") } }
        assertTrue(driver.texts().containsAll(listOf(text(R.string.camera_mode_status_connected), text(R.string.camera_mode_live))))
        assertEquals(listOf(BroadcastState.Idle, BroadcastState.Preparing, BroadcastState.Live), states.distinct())
        // Keeps only the label's digits, so grouping spaces in a value such as 2 800 do not break
        // toInt.
        val kbps = driver.texts().first { it.startsWith("Битрейт: ") }.filter(Char::isDigit).toInt()
        assertTrue("$kbps kbit/s", kbps in 2_000..3_500)
        // Camera 32 is Ivan's phone; the ingest must have received both video and audio messages.
        val stats = server.ingestStats(32)!!
        assertTrue(stats.publishing && stats.videoMessages.get() > 0 && stats.audioMessages.get() > 0)
        // The screen keeps the stream's rotation and stays on; a later boot will know it was live.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, driver.activity.requestedOrientation)
        assertTrue(PhoneCameraPrefs(app).broadcastWasActive)

        // Muting audio is persisted as the string false. Over the next half second at most two
        // more audio messages may still arrive.
        driver.click(text(R.string.camera_mode_audio))
        assertEquals("false", runBlocking { AndroidSettingsStore(app).read() }["phoneCamera.audioEnabled"])
        val audio = stats.audioMessages.get()
        Thread.sleep(500)
        assertTrue(stats.audioMessages.get() - audio <= 2)

        driver.click(text(R.string.camera_mode_stop))
        broadcasting = false
        driver.waitForText(text(R.string.camera_mode_start))
        driver.waitUntil("the session stopped at the server") { server.publishSessions().all { it.stopped } && !stats.publishing }
        // Once stopped, the lock returns to SENSOR and the flag that a later boot reads is
        // cleared.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, driver.activity.requestedOrientation)
        assertTrue(!PhoneCameraPrefs(app).broadcastWasActive)
        // The battery prompt is shown once.
        driver.click(text(R.string.camera_mode_start))
        driver.click(text(R.string.camera_mode_cellular_continue))
        broadcasting = true
        assertTrue(text(R.string.camera_mode_battery_title) !in driver.texts())
    }

    @Test
    fun theServiceHoldsTheBroadcastNotificationWhoseTapOpensTheCameraTab() {
        val driver = ivan()
        startBroadcast(driver)
        // Robolectric only records the start, so the test builds PhoneCameraService from that
        // intent and runs onStartCommand itself.
        val started = shadowOf(app).nextStartedService
        assertEquals(PhoneCameraService::class.java.name, started.component?.className)
        val service = Robolectric.buildService(PhoneCameraService::class.java, started).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        // The notification names the camera, Телефон Ивана, from the server's data.
        assertEquals(text(R.string.phone_camera_notification_text, "Телефон Ивана"), shadowOf(notification).contentText)
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(listOf(ComponentName(app, PhoneCameraNotifications.LAUNCH_COMPONENT), PhoneCameraNotifications.ACTION_OPEN), listOf(tap.component, tap.action))

        // Leaving the tab hides Stop; delivering the notification's tap intent must bring the
        // Camera tab back.
        driver.click(text(R.string.tab_objects))
        assertTrue(text(R.string.camera_mode_stop) !in driver.texts())
        driver.newIntent(tap)
        driver.waitForText(text(R.string.camera_mode_stop))

        driver.click(text(R.string.camera_mode_stop))
        broadcasting = false
        driver.waitUntil("the service stopped") { shadowOf(service).isStoppedBySelf }

        // A start the system refuses fails the broadcast.
        driver.click(text(R.string.camera_mode_start))
        driver.click(text(R.string.camera_mode_cellular_continue))
        broadcasting = true
        // This service's startForeground throws SecurityException, so the app shows the refusal,
        // the broadcast ends, and its server session is stopped.
        val refused = Robolectric.buildService(PhoneCameraService::class.java, shadowOf(app).nextStartedService).create()
        shadowOf(refused.get()).setThrowInStartForeground(SecurityException("camera type"))
        refused.startCommand(0, 1)
        driver.waitForText(text(R.string.phone_camera_background_refused))
        broadcasting = false
        driver.waitUntil("the session stopped at the server") { server.publishSessions().all { it.stopped } }
    }

    @Test
    fun aBootAfterALiveBroadcastPostsTheStoppedNotice() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The live broadcast is recorded at boot count 7 and the boot broadcast arrives at count
        // 8, so the receiver sees a later boot than the recorded one.
        Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 7)
        PhoneCameraPrefs(app).recordBroadcast(active = true, initial = false)
        Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 8)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(app.mainLooper).idle()
        val notifications = app.getSystemService(NotificationManager::class.java)!!
        // Exactly one notice is posted; its tap targets the launch component with RESUME, and the
        // live flag is cleared afterwards.
        val notice = shadowOf(notifications).allNotifications.single()
        assertEquals(text(R.string.phone_camera_stopped_title), shadowOf(notice).contentTitle)
        val tap = shadowOf(notice.contentIntent).savedIntent
        assertEquals(listOf(ComponentName(app, PhoneCameraNotifications.LAUNCH_COMPONENT), PhoneCameraNotifications.ACTION_RESUME), listOf(tap.component, tap.action))
        assertTrue(!PhoneCameraPrefs(app).broadcastWasActive)

        // An update within the boot of a live broadcast tells of it too.
        notifications.cancelAll()
        // Recorded again at the same boot count 8; MY_PACKAGE_REPLACED still yields exactly one
        // notice.
        PhoneCameraPrefs(app).recordBroadcast(active = true, initial = false)
        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        shadowOf(app.mainLooper).idle()
        assertEquals(1, shadowOf(notifications).allNotifications.size)
    }

    @Test
    fun theResumeTapOpensTheCameraTabAndResumesOnceTheOrientationSettles() {
        val driver = ivan()
        // The app starts on another tab; the RESUME intent alone must open the Camera tab and go
        // live without any clicks.
        assertTrue(text(R.string.camera_mode_start) !in driver.texts())
        driver.newIntent(
            Intent(PhoneCameraNotifications.ACTION_RESUME).setComponent(ComponentName(app, PhoneCameraNotifications.LAUNCH_COMPONENT)),
        )
        broadcasting = true
        driver.waitForText(text(R.string.camera_mode_status_connected))
        assertTrue(server.ingestStats(32)!!.publishing)
        // The request the tap set is null again after it has been handled.
        assertEquals(null, app.cameraModeRequest.value)
    }

    @Test
    fun aNewDefaultNetworkOrADroppedStreamReconnects() {
        val driver = ivan()
        startBroadcast(driver)
        // A validated Wi-Fi network is a new default network. The app opens a second publish
        // session, and the ingest must now carry the newest session's key.
        driver.wifi(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        driver.waitUntil("a second session live") { server.publishSessions().size == 2 && server.ingestStats(32)!!.streamKey == server.publishSessions().last().key }
        driver.waitForText(text(R.string.camera_mode_status_connected))

        // The same network losing and regaining its validation is a return, not a change.
        driver.wifi()
        driver.wifi(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // One return is counted, and the change count stays at 1 from the switch to Wi-Fi.
        driver.waitUntil("the return reported") { mode.networkRestores.value == 1L }
        assertEquals(1L, mode.networkChanges.value)

        // The ingest drops the stream when the server ends its session; the camera may no longer broadcast.
        server.state.phoneCamera(32)!!.canBroadcast = false
        server.state.stopPublishSessions(32)
        driver.waitForText(text(R.string.camera_mode_forbidden))
        broadcasting = false
        assertTrue(mode.state.value.broadcast is BroadcastState.Failed)
        assertEquals(2, server.publishSessions().size)
    }
}
