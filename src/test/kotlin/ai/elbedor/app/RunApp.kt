package ai.elbedor.app

import android.provider.Settings
import elbedorserver.ElbedorServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The host's part of a run (README): starts the server stand-in, points the app at it through the
 * settings store, starts the app from its launcher intent and writes what the screen shows to a PNG.
 * With -Delbedor.signIn=true it first types in a code that the stand-in's login page issued.
 * Not a test: surefire runs it only when asked for by name (-Dtest=RunApp).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class RunApp {
    @Test
    fun run() {
        val server = ElbedorServer(File("stubs/elbedor-server.json")).start()
        try {
            val driver = AppDriver(server)
            // Every device has an ANDROID_ID; Robolectric gives none, and the Camera tab needs it.
            Settings.Secure.putString(driver.app.contentResolver, Settings.Secure.ANDROID_ID, "readme-run-phone")
            driver.launch()
            driver.waitForText(driver.app.getString(R.string.login_title))
            if (System.getProperty("elbedor.signIn") == "true") {
                driver.type(server.issueLoginCode())
                driver.waitForText(driver.app.getString(R.string.home_router_setup))
                driver.idle(2_000)
            }
            val file = File(System.getProperty("elbedor.screen") ?: "target/screen.png")
            driver.screenshot(file)
            println("Screen: ${driver.texts()}\nWritten to ${file.absolutePath}")
        } finally {
            server.stop()
        }
    }
}
