/*
 * Drives the real MainActivity against two local ElbedorServer instances to check three things:
 * launch extras that name another server or a login code take effect only when the shell sent them
 * and the launch is not a replay from history, and the debug sheet applies the environment chosen
 * in it. setUp starts both servers. launchedFrom installs a reflective proxy as the activity
 * client controller; the proxy reports a chosen caller package and forwards every other call to
 * the controller it replaced. tearDown closes the driver, puts back the controller seen first,
 * then stops both servers.
 */
package ai.elbedor.app.debug

import ai.elbedor.app.AppDriver
import ai.elbedor.app.MainActivity
import ai.elbedor.app.R
import ai.elbedor.app.ui.theme.ElbedorTheme
import ai.elbedor.shared.auth.SessionPhase
import ai.elbedor.shared.config.Keys
import ai.elbedor.shared.storage.AndroidSettingsStore
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import elbedorserver.ElbedorServer
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Debug launch extras and the debug sheet. Robolectric has no shadow for the caller of a launch:
 * Activity.getLaunchedFromPackage() asks ActivityClient's controller, which a test may replace
 * through ActivityClient.setActivityClientController.
 */
@RunWith(RobolectricTestRunner::class)
class DebugLaunchTest {
    /**
     * The server the app signs in to first; second is the one the extras and the sheet switch to.
     * Both load the same stub JSON, so the tests tell them apart only by apiBaseUrl and webUrl.
     */
    private lateinit var first: ElbedorServer
    private lateinit var second: ElbedorServer
    /**
     * Recorded only on the first launchedFrom call. A test that calls launchedFrom twice therefore
     * still restores the system's own controller, not the first proxy.
     */
    private var previousController: Any? = null
    /**
     * Set by signIn; it stays null if a test fails before launching, hence the safe call in
     * tearDown.
     */
    private var driver: AppDriver? = null

    @Before
    fun setUp() {
        first = ElbedorServer(File("stubs/elbedor-server.json")).start()
        second = ElbedorServer(File("stubs/elbedor-server.json")).start()
    }

    @After
    fun tearDown() {
        driver?.close()
        // Puts back the controller recorded before the first proxy; in a test that never called
        // launchedFrom this passes null.
        setController(previousController)
        first.stop()
        second.stop()
    }

    /**
     * Calls the hidden static ActivityClient.setActivityClientController by reflection. The
     * interface type is given explicitly so the call resolves even when controller is null.
     */
    private fun setController(controller: Any?): Any? {
        val type = Class.forName("android.app.IActivityClientController")
        return ReflectionHelpers.callStaticMethod<Any?>(Class.forName("android.app.ActivityClient"), "setActivityClientController", ClassParameter(type, controller))
    }

    /** Makes the system name [caller] as the package that launched the activity. */
    private fun launchedFrom(caller: String) {
        val type = Class.forName("android.app.IActivityClientController")
        val previous = ReflectionHelpers.callStaticMethod<Any?>(Class.forName("android.app.ActivityClient"), "getActivityClientController")
        // Every call on the proxy goes through this handler. getLaunchedFromPackage answers caller
        // and any other method goes to the earlier controller. With no earlier controller,
        // primitive boolean, int and long results get false, 0 and 0L, because a null would fail
        // unboxing; everything else gets null.
        val controller = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            when {
                method.name == "getLaunchedFromPackage" -> caller
                previous != null -> try {
                    // args is null for a method without parameters, so an empty array is spread
                    // instead.
                    method.invoke(previous, *(args ?: emptyArray()))
                } catch (e: InvocationTargetException) {
                    // Rethrows the controller's own exception rather than the reflection wrapper,
                    // so callers see the same failure they would see without the proxy.
                    throw e.targetException
                }
                method.returnType == java.lang.Boolean.TYPE -> false
                method.returnType == Integer.TYPE -> 0
                method.returnType == java.lang.Long.TYPE -> 0L
                else -> null
            }
        }
        // On a second call, previous is the first proxy, and the new proxy forwards to it; its
        // getLaunchedFromPackage is never reached because the name is answered first.
        if (previousController == null) previousController = previous
        setController(controller)
    }

    private fun text(id: Int) = driver!!.app.getString(id)

    private fun signIn(server: ElbedorServer): AppDriver {
        // The field is set right after launch, so tearDown closes the driver even if signing in
        // then fails.
        val driver = AppDriver(server).launch().also { this.driver = it }
        driver.signIn()
        // Дача comes from the stub server's data; waiting for it confirms the signed-in content
        // has loaded.
        driver.waitForText("Дача")
        return driver
    }

    private fun debugIntent(vararg extras: Pair<String, String>) =
        driver!!.launcherIntent().apply { extras.forEach { (name, value) -> putExtra(name, value) } }

    /**
     * Reads the persisted settings map afresh on each call, so each assertion sees what the app
     * has written by then.
     */
    private fun stored() = runBlocking { AndroidSettingsStore(driver!!.app).read() }

    /**
     * Takes the current phase once from the session's state flow; callers that need a change poll
     * it with waitUntil.
     */
    private fun phase() = runBlocking { driver!!.app.session() }.state.value.phase

    @Test
    fun aShellLaunchMovesTheAppToAnotherServerAndPrefillsItsCode() {
        // Installed before launch, so both newIntent calls below come from com.android.shell.
        launchedFrom("com.android.shell")
        val driver = signIn(first)
        driver.newIntent(debugIntent(MainActivity.EXTRA_API_URL to second.apiBaseUrl, MainActivity.EXTRA_WEB_URL to second.webUrl))
        driver.waitForText("Сервер: ${second.apiBaseUrl}, Веб: ${second.webUrl}")
        driver.waitForText(text(R.string.login_title))
        // The old server's logout is polled because it arrives after the new server's URLs are
        // already shown.
        driver.waitUntil("the old server's logout") { "POST /api/v1/auth/logout -> 200" in first.requestLog() }
        assertEquals(second.apiBaseUrl, stored()[Keys.API_BASE_URL])
        assertEquals(second.webUrl, stored()[Keys.WEB_URL])

        val code = second.issueLoginCode()
        driver.newIntent(debugIntent(MainActivity.EXTRA_LOGIN_CODE to code))
        // The prefilled code is shown in groups of three, two and the rest; for example 12345678
        // is shown as 123-45-678.
        driver.waitForText("${code.take(3)}-${code.substring(3, 5)}-${code.drop(5)}")
        driver.click(text(R.string.login_submit))
        driver.waitForText("Дача")
        // The login went to the second server, so the switch took effect for sign-in too.
        assertTrue("POST /api/v1/auth/mobile/login/ -> 200" in second.requestLog())
    }

    @Test
    fun anUntrustedOrReplayedLaunchChangesNothingAndAnInvalidUrlFallsBackToTheEnvironment() {
        launchedFrom("com.example.other")
        val driver = signIn(first)
        // Sent while the caller is com.example.other, so it must be ignored.
        driver.newIntent(debugIntent(MainActivity.EXTRA_API_URL to second.apiBaseUrl))
        launchedFrom("com.android.shell")
        // Sent from the shell but flagged FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY, which
        // LaunchRequest.isReplay treats as a replay.
        driver.newIntent(debugIntent(MainActivity.EXTRA_API_URL to second.apiBaseUrl).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY))
        // Nothing is expected to appear, so the test idles a fixed second instead of waiting for
        // text.
        driver.idle(1000)
        assertEquals(SessionPhase.READY, phase())
        assertEquals(first.apiBaseUrl, stored()[Keys.API_BASE_URL])
        assertFalse(driver.texts().any { it.startsWith("Сервер:") })

        // An address that is no http(s) URL is kept as typed, but the environment's own is used.
        driver.newIntent(debugIntent(MainActivity.EXTRA_API_URL to "api.example"))
        // The banner shows the environment's own API URL instead of api.example, and the session
        // is still logged out.
        driver.waitForText("Сервер: https://api.vendor.example/api/v1")
        driver.waitUntil("the logout") { phase() == SessionPhase.LOGGED_OUT }
        // The persisted value is the raw text as given.
        assertEquals("api.example", stored()[Keys.API_BASE_URL])
    }

    @Test
    fun theSheetShowsTheEnvironmentsAndOverridesAndAppliesTheChoice() {
        val driver = signIn(first)
        val app = driver.app
        val session = runBlocking { app.session() }
        val config = runBlocking { app.configRepository() }.config.value
        var dismissed = false
        (driver.activity as ComponentActivity).setContent {
            ElbedorTheme { DebugMenu.Sheet(session, config, app.appScope) { dismissed = true } }
        }
        driver.waitForText("ОКРУЖЕНИЕ")
        // The sheet lists the three environments and the current override URLs of the first
        // server.
        listOf("Прод", "Дев", "Локальный", first.apiBaseUrl, first.webUrl).forEach { assertTrue(it, it in driver.texts()) }
        driver.click("Дев")
        // Field 0 takes the second server's API URL and field 1, the web URL, is cleared, so the
        // stored map below has no WEB_URL key.
        driver.type(second.apiBaseUrl, 0)
        driver.type("", 1)
        driver.click("Применить")
        // Applying the choice logs the session out, and the sheet's dismiss callback must have run
        // by then.
        driver.waitUntil("the switch") { phase() == SessionPhase.LOGGED_OUT }
        assertTrue(dismissed)
        assertEquals(mapOf(Keys.ENVIRONMENT to "dev", Keys.API_BASE_URL to second.apiBaseUrl), stored())
        driver.waitUntil("the old server's logout") { "POST /api/v1/auth/logout -> 200" in first.requestLog() }
        // With its override cleared, the web URL falls back to the dev environment's own.
        assertEquals("https://app.dev.vendor.example", runBlocking { app.configRepository() }.config.value.webUrl)
    }
}
