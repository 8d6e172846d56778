/*
 * Drives the whole app under Robolectric against a local ElbedorServer loaded from
 * stubs/elbedor-server.json, covering sign-in by a typed code, by a QR scan and by the browser
 * round trip, plus restarts with stored tokens. Each test launches an AppDriver, waits for
 * on-screen text, and checks the server's request log and the app's secure store. The QR test goes
 * through the camera dialogs: it registers a back camera with camera2, grants the permission, and
 * then pushes a synthetic frame straight into the scanner's analyzer. loginPage scrapes the
 * server's web page for the code and the return link that a person would otherwise read or tap.
 */
package ai.elbedor.app.ui.login

import ai.elbedor.app.AppDriver
import ai.elbedor.app.MainActivity
import ai.elbedor.app.R
import ai.elbedor.shared.auth.AppSession
import ai.elbedor.shared.auth.LoginCode
import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.util.Size
import android.view.View
import android.view.ViewGroup
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import androidx.camera.view.CameraController
import androidx.camera.view.PreviewView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import elbedorserver.ElbedorServer
import java.io.File
import java.net.URI
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    /**
     * JUnit builds a new LoginTest for every test, so each test gets a fresh server, and stop()
     * shuts it down.
     */
    private val server = ElbedorServer(File("stubs/elbedor-server.json")).start()

    private lateinit var driver: AppDriver

    /** Ends the app as well, so that nothing it left queued on the main looper reaches the next test. */
    @After
    fun stop() {
        // driver is lateinit and is set inside each test, so a test that fails before launching
        // leaves it uninitialized. The check prevents an exception here that would hide that
        // failure and skip server.stop().
        if (::driver.isInitialized) driver.close()
        server.stop()
    }

    @Test
    fun typedCodeSignsIn() {
        driver = AppDriver(server).launch()
        val app = driver.app
        driver.waitForText(app.getString(R.string.login_title))

        // Four digits show grouped as LoginCode.format groups them, 123-4.
        driver.type("1234")
        assertTrue("123-4" in driver.texts())
        // The server does not accept this code. The error appears while the title stays, so the
        // app remains on the login screen.
        driver.type("00000000")
        driver.waitForText("Код неверный или устарел")
        assertTrue(app.getString(R.string.login_title) in driver.texts())

        // A real code scraped from the server's page signs in, and Home then shows the place Дом
        // and the user's name.
        driver.type(loginPage().first)
        driver.waitForText("Дом")
        assertTrue("Анна Смирнова" in driver.texts())
        // The access token must not appear in plain form in the file that backs the secure store.
        // ISO-8859-1 maps each byte to one char, so the substring search compares raw bytes.
        val access = runBlocking { app.secureStore.get(AppSession.ACCESS_KEY) }!!
        val stored = File(app.noBackupFilesDir, "elbedor-secure-store").readBytes().toString(Charsets.ISO_8859_1)
        assertFalse(access in stored)
    }

    /** A new process keeps only the files and the keystore; expired access is refreshed, a refused refresh ends it. */
    @Test
    fun storedTokensOpenLoggedInAfterRestart() {
        driver = AppDriver(server).launch()
        driver.waitForText(driver.app.getString(R.string.login_title))
        // The code is kept so it can be tried again after the session is revoked below.
        val code = loginPage().first
        driver.type(code)
        driver.waitForText("Дом")

        // The restarted app still holds tokens whose access part the server now rejects, so it has
        // to refresh before Home can load.
        server.expireAccessTokens()
        driver = driver.restart()
        driver.waitForText("Дом")
        val log = server.requestLog()
        // There is exactly one login, from before the restart, and one refresh, so the restart
        // reused the stored tokens instead of signing in again.
        assertEquals(1, log.count { "mobile/login" in it })
        assertEquals(1, log.count { "token/refresh" in it })

        // With every session revoked the refresh is refused, so the next start ends the session,
        // clears the refresh token and returns to login.
        server.revokeAllSessions()
        driver = driver.restart()
        driver.waitForText("Сессия истекла. Войдите заново.")
        assertNull(runBlocking { driver.app.secureStore.get(AppSession.REFRESH_KEY) })
        // The code that signed in earlier is refused a second time.
        driver.type(code)
        driver.waitForText("Код неверный или устарел")
    }

    @Test
    fun qrCodeSignsIn() {
        driver = AppDriver(server).launch()
        val app = driver.app
        val scan = app.getString(R.string.login_scan_qr)
        driver.waitForText(scan)

        // No camera feature is declared yet, so the app shows the unavailable dialog without
        // asking for any permission.
        driver.tap(scan)
        driver.waitForText(app.getString(R.string.qr_camera_unavailable_title))
        assertNull(shadowOf(driver.activity).lastRequestedPermission)
        driver.tap(app.getString(R.string.qr_close))

        // Declaring the feature and registering a camera makes the next tap request CAMERA and
        // nothing else.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        addBackCamera(app)
        driver.tap(scan)
        val request = shadowOf(driver.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        // Denying the request through the activity's callback leads to the denied dialog, whose
        // button opens the app's system settings page through a package: URI.
        driver.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        driver.waitForText(app.getString(R.string.qr_permission_denied_title))
        driver.tap(app.getString(R.string.qr_open_settings))
        assertEquals(Uri.parse("package:${app.packageName}"), shadowOf(app).nextStartedActivity.data)

        // Back from the system settings with the camera allowed.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Pausing and resuming the activity plays the return from settings. The hint text means
        // the scanner is now running.
        driver.controller!!.pause().resume()
        driver.waitForText(app.getString(R.string.qr_hint))
        // A QR that holds no login code leaves the scanner open with the foreign-code message. The
        // login page's link then signs in.
        driver.showQr("https://example.com/")
        driver.waitForText(app.getString(R.string.qr_foreign_code))
        driver.showQr(loginPage().second)
        driver.waitForText("Дом")
    }

    @Test
    fun browserLoginReturnsThroughTheLink() {
        driver = AppDriver(server).launch()
        val app = driver.app
        driver.waitForText(app.getString(R.string.login_title))

        // With no code typed, the sign-in button opens the browser instead of submitting, as
        // SignInAction.OPEN_CABINET does for an incomplete code.
        driver.tap(app.getString(R.string.login_submit))
        var opened: Intent? = null
        // The browser intent is polled for and captured in opened as soon as it appears.
        driver.waitUntil("the browser") { shadowOf(app).nextStartedActivity?.also { opened = it } != null }
        val page = opened!!.dataString!!
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // The app adds a state parameter to the settings page URL, and the exact match checks that
        // nothing else is added.
        val state = Uri.parse(page).getQueryParameter("state")!!
        assertEquals("${server.webUrl}/settings?tab=mobile&state=$state", page)

        // A link with another state only fills in the code.
        val (otherCode, otherLink) = loginPage("${server.webUrl}/settings?tab=mobile&state=other")
        // This link's state differs from the one the app issued, so the app only fills its code
        // into the field. After 500 ms it is still on the login screen, and the server has seen no
        // login request.
        driver.newIntent(link(otherLink))
        driver.waitForText(LoginCode.format(otherCode))
        driver.idle(500)
        assertTrue(app.getString(R.string.login_title) in driver.texts())
        assertTrue(server.requestLog().none { "mobile/login" in it })

        // Loading the page the app opened gives a link that carries the app's own state, and that
        // link signs in straight away.
        val (_, returning) = loginPage(page)
        assertTrue("state=$state" in returning)
        driver.newIntent(link(returning))
        driver.waitForText("Дом")
    }

    /** What a person sees on the stand-in's login page: the code and the link back to the app. */
    private fun loginPage(url: String = "${server.webUrl}/settings?tab=mobile"): Pair<String, String> {
        val html = URI(url).toURL().readText()
        val code = Regex("data-code=\"(\\d{8})\"").find(html)!!.groupValues[1]
        val link = Regex("href=\"(elbedor://[^\"]+)\"").find(html)!!.groupValues[1].replace("&amp;", "&")
        return code to link
    }

    /**
     * Names MainActivity explicitly as the target of the view intent.
     */
    private fun link(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        .setClassName("ai.elbedor.app", MainActivity::class.java.name)

    /** A back camera as camera2 describes it; Robolectric opens it but never delivers a frame. */
    private fun addBackCamera(context: Context) {
        // Robolectric builds the characteristics empty, so every key the camera stack reads is set
        // on the shadow one by one.
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        Shadow.extract<ShadowCameraCharacteristics>(characteristics).apply {
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
            set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, Size(1280, 720))
                .addOutputSize(ImageFormat.PRIVATE, Size(1280, 720))
                .addOutputSize(0x21 /* HAL BLOB, JPEG */, Size(1280, 720))
                .build())
        }
        // Registered under id "0", after which CameraManager lists this camera to anything that
        // queries it.
        shadowOf(context.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
    }

    /** Hands the scanner's analyzer a camera frame whose Y plane holds a QR code of [text]. */
    private fun AppDriver.showQr(text: String) {
        // The scanner's PreviewView lives in a shown dialog, so each dialog's view tree is
        // searched until one holds it. If none does, firstNotNullOf throws.
        val preview = ShadowDialog.getShownDialogs().map { it.window!!.decorView }.firstNotNullOf { findPreview(it) }
        val controller: CameraController = preview.controller!!
        // CameraController keeps the analyzer and its executor in private fields. Reading them
        // lets the test run the analyzer on its own executor, as a real frame would be.
        val analyzer = ReflectionHelpers.getField<ImageAnalysis.Analyzer>(controller, "mAnalysisAnalyzer")
        val executor = ReflectionHelpers.getField<Executor>(controller, "mAnalysisExecutor")
        val frame = QrFrame(text)
        executor.execute { analyzer.analyze(frame) }
        // The analyzer closes each frame when it is done, so closed marks the end of analysis. The
        // extra 200 ms idle lets the UI react to the result.
        waitUntil("the frame to be analysed") { frame.closed }
        idle(200)
    }

    /**
     * Depth-first search that returns the first PreviewView found.
     */
    private fun findPreview(view: View): PreviewView? = when (view) {
        is PreviewView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findPreview(view.getChildAt(it)) }
        else -> null
    }

    /** A 640x480 YUV frame, as CameraX hands it to an analyzer; only the Y plane carries the picture. */
    private class QrFrame(text: String) : ImageProxy {
        @Volatile var closed = false
        /**
         * A 400x400 matrix, centred in the 640x480 frame below.
         */
        private val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400)
        private val luma = ByteBuffer.wrap(ByteArray(WIDTH * HEIGHT) { i ->
            val x = i % WIDTH - (WIDTH - matrix.width) / 2
            val y = i / WIDTH - (HEIGHT - matrix.height) / 2
            val black = x in 0 until matrix.width && y in 0 until matrix.height && matrix[x, y]
            // Set modules become luma 16 and everything else 235, giving dark modules on a light
            // ground.
            if (black) 16 else 235.toByte()
        })
        private val plane = object : ImageProxy.PlaneProxy {
            // The row stride equals the width and the pixel stride is 1, so byte i sits at column
            // i % 640 and row i / 640.
            override fun getRowStride() = WIDTH
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = luma
        }

        override fun close() { closed = true }
        override fun getCropRect() = Rect(0, 0, WIDTH, HEIGHT)
        override fun setCropRect(rect: Rect?) {}
        override fun getFormat() = android.graphics.ImageFormat.YUV_420_888
        override fun getHeight() = HEIGHT
        override fun getWidth() = WIDTH
        override fun getPlanes(): Array<ImageProxy.PlaneProxy> = arrayOf(plane)
        /**
         * No android.media.Image backs this frame.
         */
        override fun getImage() = null
        override fun getImageInfo(): ImageInfo = object : ImageInfo {
            override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
            override fun getTimestamp() = 0L
            // Zero rotation and an identity transform present the buffer as already upright.
            override fun getRotationDegrees() = 0
            override fun getSensorToBufferTransformMatrix() = Matrix()
            override fun populateExifData(exifBuilder: ExifData.Builder) {}
        }

        companion object {
            const val WIDTH = 640
            const val HEIGHT = 480
        }
    }
}
