package ai.elbedor.app

import ai.elbedor.shared.config.Keys
import ai.elbedor.shared.storage.AndroidSecureStore
import ai.elbedor.shared.storage.AndroidSettingsStore
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidkeystore.AndroidKeyStoreStandIn
import coil3.SingletonImageLoader
import elbedorserver.ElbedorServer
import java.io.File
import java.nio.ByteBuffer
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.time.Duration
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** Drives the app as a person would: starts it from an intent, reads and taps what the screen shows. */
class AppDriver(val server: ElbedorServer? = null) {
    val app: ElbedorApplication get() = RuntimeEnvironment.getApplication() as ElbedorApplication
    var controller: ActivityController<MainActivity>? = null
    val activity: Activity get() = controller!!.get()

    init {
        loadNativeGraphics()
        AndroidKeyStoreStandIn.install()
        if (server != null) runBlocking {
            AndroidSettingsStore(app).write(mapOf(Keys.API_BASE_URL to server.apiBaseUrl, Keys.WEB_URL to server.webUrl))
        }
    }

    companion object {
        /**
         * Robolectric's native graphics look up their java.nio classes once, on the first copy of pixels
         * to a buffer. Done by a background thread after the test's sandbox closed its class loader, the
         * lookup fails and aborts the JVM (JniConstants: Class not found: java/nio/FloatBuffer); done
         * here, on the test thread, it holds for the whole run.
         */
        private fun loadNativeGraphics() = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4))

        /** Trusts the certificate of the stand-in's RTMPS ingest; returns the SSL context to put back. */
        fun trustStandIn(server: ElbedorServer): SSLContext {
            val previous = SSLContext.getDefault()
            val cert = server.certificateFile.inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) }
            val keys = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null); setCertificateEntry("stand-in", cert) }
            val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }
            SSLContext.setDefault(SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) })
            return previous
        }
    }

    fun launch(intent: Intent = launcherIntent()): AppDriver {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        idle()
        return this
    }

    fun launcherIntent(): Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName(app, MainActivity::class.java.name)

    fun newIntent(intent: Intent) {
        controller!!.newIntent(intent)
        idle()
    }

    /** Lets the main looper run [millis] of frames and the app's background threads work meanwhile. */
    fun idle(millis: Long = 100) {
        val looper = shadowOf(Looper.getMainLooper())
        repeat((millis / 20).toInt().coerceAtLeast(1)) {
            looper.idleFor(Duration.ofMillis(20))
            // Robolectric runs no layout pass by itself here: the semantics would stay stale.
            controller?.let { windows().flatMap(::roots).forEach(ViewRootForTest::measureAndLayoutForTest) }
            Thread.sleep(5)
        }
    }

    fun waitUntil(what: String, timeoutMillis: Long = 60_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) {
                "Timed out waiting for $what; screen: ${texts()}; last requests: ${server?.requestLog()?.takeLast(20)}"
            }
            idle()
        }
    }

    fun waitForText(text: String, timeoutMillis: Long = 60_000) =
        waitUntil("'$text'", timeoutMillis) { texts().any { text in it } }

    /** The activity's window and those of the dialogs it shows (sheets, alerts). */
    private fun windows(): List<View> =
        listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }

    /** Robolectric draws no frames, so Compose lays out only when asked: each window is laid out, then read. */
    fun nodes(): List<SemanticsNode> = windows().flatMap(::nodes)

    /** The nodes of one window. */
    fun nodes(window: View): List<SemanticsNode> = roots(window).onEach { it.measureAndLayoutForTest() }
        .flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false) }

    private fun roots(view: View): List<ViewRootForTest> = when {
        view is ViewRootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun SemanticsNode.strings(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** Every text, field value and content description on the screen. */
    fun texts(): List<String> = nodes().flatMap { it.strings() }

    /** Taps the innermost clickable element that shows [text] or holds it. */
    fun click(text: String) {
        val node = nodes().filter { it.config.getOrNull(SemanticsActions.OnClick) != null }
            .firstOrNull { n -> n.strings().any { text in it } || n.children.any { c -> c.strings().any { text in it } } }
            ?: nodes().first { n -> n.strings().any { text in it } }.let { n ->
                generateSequence(n) { it.parent }.first { it.config.getOrNull(SemanticsActions.OnClick) != null }
            }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /**
     * Taps the element that shows exactly [text], or the nearest clickable one around it; where the
     * text shows twice, the later one, which is the dialog or sheet over the screen.
     */
    fun tap(text: String) {
        val shown = nodes().last { n -> text in n.strings() }
        generateSequence(shown) { it.parent }.first { it.config.getOrNull(SemanticsActions.OnClick) != null }
            .config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Signs in from the login screen with a code that [server] issued for [userId], typed as a person types it. */
    fun signIn(userId: Long? = null, server: ElbedorServer = this.server!!) {
        waitForText(app.getString(R.string.login_title))
        type(server.issueLoginCode(userId))
    }

    /** Reports network 7, a Wi-Fi network with [capabilities], to the app's network callbacks. */
    fun wifi(vararg capabilities: Int) {
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        capabilities.forEach { shadowOf(wifi).addCapability(it) }
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks
            .forEach { it.onCapabilitiesChanged(ShadowNetwork.newInstance(7), wifi) }
    }

    /** Types [value] into the [index]-th text field. */
    fun type(value: String, index: Int = 0) {
        val field = nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }[index]
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    /** Writes what the screen shows to [file] as a PNG (needs GraphicsMode NATIVE). */
    fun screenshot(file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** A new process on the same stores: this run ends, a fresh application starts and the launcher opens it. */
    fun restart(): AppDriver {
        close()
        val old = app
        ReflectionHelpers.getStaticField<MutableMap<*, *>>(AndroidSecureStore::class.java, "stores").clear()
        val fresh = ElbedorApplication()
        ReflectionHelpers.callInstanceMethod<Any>(fresh, "attach", ClassParameter.from(Context::class.java, old.baseContext))
        // getApplication() keeps the application it has once one exists; a supplier is not asked again.
        RuntimeEnvironment.application = fresh
        fresh.onCreate()
        return AppDriver().launch()
    }

    /**
     * Ends the run: the activity is destroyed, the app's background work stopped and what is left on
     * the main looper run. Robolectric drops queued work between tests, and Compose's main dispatcher,
     * which outlives the test, would then wait for ever for what it had posted: the next test of the
     * class would see an empty screen.
     */
    fun close() {
        controller?.pause()?.stop()?.destroy()
        app.appScope.cancel()
        shadowOf(Looper.getMainLooper()).idle()
        // Coil's image loader is a static of the process; the next test's process gets its own.
        SingletonImageLoader.reset()
    }
}
