/*
 * Plays a camera's live HLS stream end to end: sign in, open the camera, wait for the picture,
 * open the archive, then expire tokens, break the stream and retry through ElbedorServer's
 * switches. The server's stream advances with the wall clock while Robolectric's looper clock is
 * virtual, so live() steps the looper 20 ms at a time and sleeps so that virtual time does not get
 * ahead of real time. Playback is judged from the screen alone: status online, no connecting,
 * reconnecting or retry overlay, and some view keeping the screen on. An AAC decoder is registered
 * with Robolectric's codec shadows before launch, so audio can be decoded.
 */
package ai.elbedor.app.ui.live

import ai.elbedor.app.AppDriver
import ai.elbedor.app.R
import android.content.Intent
import android.media.MediaFormat
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import elbedorserver.ElbedorServer
import elbedorserver.LiveMode
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

@RunWith(RobolectricTestRunner::class)
class CameraLiveTest {
    /**
     * Started when the test instance is built and stopped in stop().
     */
    private val server = ElbedorServer(File("stubs/elbedor-server.json")).start()

    @After
    fun stop() {
        server.stop()
        // The choreographer is unpaused after the test, since the test itself pauses it.
        ShadowChoreographer.setPaused(false)
    }

    @Test
    fun cameraPlaysTheLiveStreamRefreshesItsTokenReconnectsAndGivesUp() {
        installAacDecoder()
        // Frames come at their vsync times; otherwise the spinner's frames run the clock ahead.
        ShadowChoreographer.setPaused(true)
        // Shown online only by the player's own report.
        server.setCameraOnline(CAMERA, false)
        val driver = AppDriver(server).launch()
        val app = driver.app
        driver.signIn()
        driver.waitForText("Дом")
        driver.click("Дом")
        driver.waitForText("Прихожая")
        // Taps count once the screen has slid in.
        driver.idle(1_000)
        driver.click("Прихожая")
        driver.waitForText(app.getString(R.string.live_connecting))

        // All timing-sensitive waits go through live(), so the stream's segments are produced in
        // real time.
        driver.live("the live picture") { driver.isPlaying() }
        val log = server.requestLog()
        assertTrue(log.contains("GET /live/$CAMERA/index.m3u8 -> 200"))
        assertTrue(log.any { Regex("GET /live/$CAMERA/seg\\d+\\.ts -> 200").matches(it) })

        driver.click(app.getString(R.string.live_archive))
        // The archive button opens a browser; the intent it started is read back from the shadow
        // application.
        val browser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("${server.webUrl}/places/1/cameras/$CAMERA", browser.dataString)

        // A playlist refused with 401 makes the next connect refresh the token first.
        server.expireAccessTokens()
        // Waits until the server has refused the playlist once.
        driver.live("a refused playlist") { server.requestLog().contains("GET /live/$CAMERA/index.m3u8 -> 401") }
        driver.live("playing again") {
            // Only the log from that first 401 onward counts. The refresh must follow it (index
            // above 0, the 401 itself being at 0), and a successful playlist load must follow the
            // refresh.
            val after = server.requestLog().dropWhile { it != "GET /live/$CAMERA/index.m3u8 -> 401" }
            val refreshed = after.indexOf("POST /api/v1/auth/token/refresh -> 200")
            refreshed > 0 && after.drop(refreshed).contains("GET /live/$CAMERA/index.m3u8 -> 200") && driver.isPlaying()
        }

        // With the stream broken, the screen first shows reconnecting within 60 s, then gives up
        // within 120 s.
        server.setLiveMode(CAMERA, LiveMode.ERROR)
        driver.waitForText(app.getString(R.string.live_reconnecting), 60_000)
        driver.waitForText(app.getString(R.string.live_connect_failed), 120_000)
        assertTrue(driver.texts().contains(app.getString(R.string.action_retry)))
        // After giving up, no view keeps the screen on.
        assertFalse(driver.activity.window.decorView.keepsScreenOn())
        driver.waitUntil("the camera reported offline again") { driver.status() == app.getString(R.string.camera_offline) }

        server.setLiveMode(CAMERA, LiveMode.NORMAL)
        driver.click(app.getString(R.string.action_retry))
        driver.live("the picture after a retry") { driver.isPlaying() }
    }

    /**
     * Playing means status online, none of the overlay texts shown, and a view in the window
     * keeping the screen on.
     */
    private fun AppDriver.isPlaying(): Boolean {
        val shown = texts()
        val overlay = listOf(R.string.live_connecting, R.string.live_reconnecting, R.string.action_retry).map(app::getString)
        return status(shown) == app.getString(R.string.camera_online) && shown.none { it in overlay } &&
            activity.window.decorView.keepsScreenOn()
    }

    /** The value of the live screen's status row. */
    private fun AppDriver.status(shown: List<String> = texts()): String? =
        shown.getOrNull(shown.indexOf(app.getString(R.string.live_status)) + 1)

    /**
     * Searches the view tree depth first for any view with keepScreenOn set.
     */
    private fun View.keepsScreenOn(): Boolean =
        keepScreenOn || (this is ViewGroup && (0 until childCount).any { getChildAt(it).keepsScreenOn() })

    /** Runs the app no faster than the wall clock, on which the stand-in's stream advances. */
    private fun AppDriver.live(what: String, timeoutMillis: Long = 90_000, condition: () -> Boolean) {
        // The timeout is measured in real time, while the loop advances looper time.
        val looper = shadowOf(Looper.getMainLooper())
        val start = System.nanoTime()
        val clock = SystemClock.uptimeMillis()
        while (!condition()) {
            val real = (System.nanoTime() - start) / 1_000_000
            check(real < timeoutMillis) { "Timed out waiting for $what; screen: ${texts()}" }
            looper.idleFor(Duration.ofMillis(20))
            // Sleeps by how far virtual time is ahead of real time, clamped to 1–20 ms. Example:
            // 100 ms virtual against 85 ms real gives 15 ms, and being behind still gives 1 ms.
            Thread.sleep((SystemClock.uptimeMillis() - clock - real).coerceIn(1, 20))
        }
    }

    /** The AAC decoder a phone has; Robolectric's codec shadows stand in for it with silent PCM. */
    private fun installAacDecoder() {
        val name = "c2.android.aac.decoder"
        // AAC, 48 kHz, two channels.
        val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48_000, 2))
            .build()
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false).setCapabilities(capabilities).build(),
        )
        ShadowMediaCodec.addDecoder(
            name,
            ShadowMediaCodec.CodecConfig(8192, 8192) { input, output ->
                input.position(input.limit())
                // Every input buffer is consumed whole and answered with 2048 zero bytes of PCM;
                // 8192 is the size of both the input and output buffers.
                output.put(ByteArray(2048))
            },
        )
    }

    private companion object {
        const val CAMERA = 11L
    }
}
