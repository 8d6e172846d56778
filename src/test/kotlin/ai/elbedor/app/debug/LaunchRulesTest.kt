/*
 * Checks LaunchRequest's rules as plain function calls, without starting an activity. The cases
 * cover which SDK level and caller package are accepted for debug extras, which intent flags mark
 * a replay, which component and action open the phone camera, and how a Debug request changes an
 * AppConfig. Each case passes literal values, so a change to a rule shows up as one failing input.
 */
package ai.elbedor.app.debug

import ai.elbedor.app.ui.LaunchRequest
import ai.elbedor.shared.config.AppConfig
import ai.elbedor.shared.config.AppEnvironment
import ai.elbedor.shared.config.ConfigOverrides
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What a launch may ask for: who is trusted with debug extras, replays, the phone-camera stub. */
@RunWith(RobolectricTestRunner::class)
class LaunchRulesTest {
    @Test
    fun debugExtrasAreTrustedBelowAndroid14AndFromTheShellOnly() {
        // Below API 34 the caller is not consulted, so null passes. From 34 on only
        // com.android.shell passes; neither a missing caller nor the app's own package does.
        assertTrue(LaunchRequest.Debug.isTrustedLauncher(33, null))
        assertTrue(LaunchRequest.Debug.isTrustedLauncher(34, "com.android.shell"))
        assertFalse(LaunchRequest.Debug.isTrustedLauncher(34, null))
        assertFalse(LaunchRequest.Debug.isTrustedLauncher(35, "ai.elbedor.app"))
    }

    @Test
    fun aLaunchFromHistoryIsAReplayWhateverElseIsSet() {
        // The history flag decides on its own: combined with NEW_TASK it is still a replay, and
        // without it NEW_TASK with CLEAR_TOP is not.
        assertTrue(LaunchRequest.isReplay(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK))
        assertFalse(LaunchRequest.isReplay(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
    }

    @Test
    fun onlyTheStubWithAKnownActionOpensThePhoneCamera() {
        val stub = "ai.elbedor.app.PhoneCameraLaunch"
        // Only the PhoneCameraLaunch component with the RESUME or OPEN action yields a request,
        // with resume true or false. MAIN, a missing action, or OPEN sent to MainActivity all
        // yield null.
        assertEquals(LaunchRequest.PhoneCamera(resume = true), LaunchRequest.phoneCamera(stub, "ai.elbedor.app.phonecamera.RESUME"))
        assertEquals(LaunchRequest.PhoneCamera(resume = false), LaunchRequest.phoneCamera(stub, "ai.elbedor.app.phonecamera.OPEN"))
        assertNull(LaunchRequest.phoneCamera(stub, Intent.ACTION_MAIN))
        assertNull(LaunchRequest.phoneCamera(stub, null))
        assertNull(LaunchRequest.phoneCamera("ai.elbedor.app.MainActivity", "ai.elbedor.app.phonecamera.OPEN"))
    }

    @Test
    fun aDebugRequestOverridesOnlyTheUrlsItNames() {
        val config = AppConfig(AppEnvironment.DEV, ConfigOverrides(apiBaseUrl = "http://a/api/v1", webUrl = "http://a", hlsHost = "h"))
        // A login code alone counts as no override and leaves the config equal. A request naming
        // only webUrl replaces just that field and keeps apiBaseUrl, hlsHost and the environment.
        assertFalse(LaunchRequest.Debug(loginCode = "12345678").hasOverrides)
        assertEquals(config.copy(overrides = config.overrides.copy(webUrl = "http://b")), LaunchRequest.Debug(webUrl = "http://b").applyTo(config))
        assertEquals(config, LaunchRequest.Debug(loginCode = "12345678").applyTo(config))
    }
}
