/*
 * Robolectric tests that start MainActivity from an intent through AppDriver and check the first
 * screen. A launcher intent with empty stores reaches login, and a login deep link puts its code
 * into the login form. Each driver is kept in running so that close ends it after the test.
 */
package ai.elbedor.app

import android.content.Intent
import android.net.Uri
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    /** The app running now, ended after each test so that the next one starts clean. */
    private var running: AppDriver? = null

    @After
    fun close() {
        running?.close()
    }

    @Test
    fun launcherIntentWithEmptyStoreShowsLogin() {
        val driver = AppDriver().launch().also { running = it }
        val app = driver.app
        driver.waitForText(app.getString(R.string.login_title))
        assertTrue(driver.texts().contains(app.getString(R.string.login_scan_qr)))
    }

    @Test
    fun loginLinkReachesTheLoginForm() {
        val driver = AppDriver().launch(
            Intent(Intent.ACTION_VIEW, Uri.parse("elbedor://login?code=12345678")).setClassName(
                "ai.elbedor.app", MainActivity::class.java.name,
            ),
        ).also { running = it }
        // The link's code 12345678 must show grouped as 123-45-678.
        driver.waitForText("123-45-678")
    }
}
