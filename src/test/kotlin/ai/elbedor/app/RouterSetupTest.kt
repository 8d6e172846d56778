/*
 * Robolectric end-to-end tests of router setup against an ElbedorServer loaded from a JSON file
 * and a RouterStandIn. RunLan registers a Wi-Fi network whose name lookups and sockets lead the
 * app's LAN probes to the router. The first test runs setup with a wrong and then a right
 * password, checks screens, the router's request log, the pending result in a rebuilt session and
 * the place binding. The second seeds tokens and an old pending result to check the start-over
 * confirmation and that logout clears the result. The third sets a negative websocket ticket
 * lifetime and expects the session to end. stop ends the driver, server and router after each
 * test.
 */
package ai.elbedor.app

import ai.elbedor.shared.auth.AppSession
import ai.elbedor.shared.phonecamera.AndroidDeviceIdProvider
import ai.elbedor.shared.routersetup.AndroidLanNetwork
import ai.elbedor.shared.routersetup.AndroidSetupSockets
import ai.elbedor.shared.routersetup.PendingSetupStore
import ai.elbedor.shared.routersetup.SetupPhase
import ai.elbedor.shared.routersetup.SetupResult
import ai.elbedor.shared.routersetup.SetupState
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import androidx.compose.ui.semantics.SemanticsNode
import elbedorserver.ElbedorServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress
import java.net.UnknownHostException
import javax.net.SocketFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import routerstandin.RouterStandIn

@RunWith(RobolectricTestRunner::class)
class RouterSetupTest {
    /**
     * Started when the instance is built, once per test since JUnit makes a new instance for each;
     * stop shuts it down.
     */
    private val router = RouterStandIn().start()
    /**
     * Set by signedIn or by the test itself, so stop ends whichever server was started; null if
     * none was.
     */
    private var server: ElbedorServer? = null

    private var driver: AppDriver? = null

    @After
    fun stop() {
        // The app is closed first, while the server and router it talks to still answer.
        driver?.close()
        server?.stop()
        router.stop()
    }

    @Test
    fun setupFromTheScreenConfiguresTheRouterAndBindsItToAPlace() {
        val driver = signedIn(ElbedorServer(File("stubs/elbedor-server.json")))
        val app = driver.app
        // Types into the second text field; the wrong password makes the router refuse the login.
        driver.type("wrong", 1)
        driver.click(app.getString(R.string.setup_start))
        driver.waitForText("Роутер не принял логин или пароль")
        assertTrue(driver.texts().containsAll(listOf("Сканирую локальную сеть", "адресов-кандидатов: 256", "Живых адресов найдено: 1", "Вход в роутер", ROUTER_NAME)))

        driver.type(router.password, 1)
        driver.click(app.getString(R.string.setup_start))
        driver.waitForText(app.getString(R.string.setup_done))
        // The router's Elbedor0 entry from flash() supplies the public key that the done screen
        // must show.
        val tunnel = router.flash().getValue("Elbedor0")
        assertTrue(driver.texts().containsAll(listOf("Elbedor0", tunnel.getValue("public_key").jsonPrimitive.content, "Дом")))
        assertTrue(driver.texts().contains(app.getString(R.string.setup_bind_footer, router.name, ROUTER_NAME)))
        // The wrong password's 401 comes first, then the second login and four calls with the
        // session, in this order; no other request reached the router.
        assertEquals(
            listOf("POST /api/login -> 401", "POST /api/login -> 200", "GET /api/info [session] -> 200",
                "POST /api/settings/tunnel [session] -> 200", "POST /api/settings/save [session] -> 200"),
            router.requestLog(),
        )

        // A restarted app finds the unbound result.
        val shown = runBlocking { app.session() }.routerSetup.state.value.result
        // Saving is asynchronous, so the test waits for the result to reach the secure store
        // before rebuilding.
        driver.waitUntil("the pending result") { runBlocking { PendingSetupStore(app.secureStore).load() } != null }
        // A second AppSession built from the same stores must show an equal result.
        assertEquals(shown, restart(app).routerSetup.state.value.result)

        driver.click(app.getString(R.string.setup_bind))
        driver.waitForText(app.getString(R.string.setup_bound_with_tunnel))
        // single() also asserts that exactly one binding was made; its place, host and tunnel id
        // must match the result.
        val binding = server!!.placeRouters().single()
        assertEquals(1L, binding.getValue("place_id").jsonPrimitive.long)
        assertEquals(ROUTER_NAME, binding.getValue("host").jsonPrimitive.content)
        assertEquals(shown!!.tunnelId, binding.getValue("tunnel_id").jsonPrimitive.long)
        // Removal is asynchronous too, hence the wait before the store is checked.
        driver.waitUntil("the pending result cleared") { runBlocking { PendingSetupStore(app.secureStore).load() } == null }

        driver.click(app.getString(R.string.setup_start_over))
        driver.waitForText(app.getString(R.string.setup_start))
    }

    @Test
    fun staleResultAfterRestartAsksBeforeStartingOverAndLogoutClearsIt() {
        // Signs in without the UI: tokens come from the server's login endpoint with a freshly
        // issued code and are written under the keys AppSession reads.
        val server = ElbedorServer(File("stubs/elbedor-server.json")).start().also { server = it }
        val driver = AppDriver(server).also { this.driver = it }
        val app = driver.app
        val tokens = Json.parseToJsonElement(
            OkHttpClient().newCall(
                Request.Builder().url("${server.apiBaseUrl}/auth/mobile/login/")
                    .post("""{"code":"${server.issueLoginCode()}"}""".toRequestBody("application/json".toMediaType())).build(),
            ).execute().body.string(),
        ).jsonObject
        val result = SetupResult("Elbedor0", "KEY=", true, listOf("Заметка"), ROUTER_NAME, "keenetic", "Keenetic", 7)
        runBlocking {
            app.secureStore.set(AppSession.ACCESS_KEY, tokens.getValue("access").jsonPrimitive.content)
            app.secureStore.set(AppSession.REFRESH_KEY, tokens.getValue("refresh").jsonPrimitive.content)
            // The store's clock returns now minus 25 hours (25 * 3600 seconds), so the saved
            // result is dated 25 hours back.
            PendingSetupStore(app.secureStore) { System.currentTimeMillis() / 1000 - 25 * 3600 }
                .save(SetupState(phase = SetupPhase.DONE, result = result))
        }
        // Launched only after the stores are filled, so the app starts signed in and with the
        // pending result.
        driver.launch()
        driver.waitForText(app.getString(R.string.home_router_setup))
        driver.click(app.getString(R.string.home_router_setup))
        driver.waitForText("Заметка")

        driver.click(app.getString(R.string.setup_start_over))
        driver.waitUntil("the confirmation") { dialogTexts().contains(app.getString(R.string.setup_start_over_confirm_text)) }
        // tap rather than click: where Cancel shows twice, tap takes the later node, the dialog's.
        driver.tap(app.getString(R.string.action_cancel))
        driver.waitUntil("the dialog closed") { dialogTexts().isEmpty() }
        assertTrue(driver.texts().contains("Заметка"))

        // Logout from outside the UI; the app must return to login and the pending result must be
        // gone from the store.
        runBlocking { app.session().logout() }
        driver.waitForText(app.getString(R.string.login_title))
        assertNull(runBlocking { PendingSetupStore(app.secureStore).load() })
    }

    @Test
    fun secondRefusedSocketEndsTheSession() {
        // A temporary copy of the server data with ws_ticket_ttl_seconds changed from 60 to -1,
        // deleted when the JVM exits.
        val data = File.createTempFile("elbedor-server", ".json").apply { deleteOnExit() }
        data.writeText(File("stubs/elbedor-server.json").readText().replace("\"ws_ticket_ttl_seconds\": 60", "\"ws_ticket_ttl_seconds\": -1"))
        val driver = signedIn(ElbedorServer(data, keystoreFile = File("stubs/elbedor-stub.p12")))
        driver.type(router.password, 1)
        driver.click(driver.app.getString(R.string.setup_start))
        driver.waitForText("Сессия истекла. Войдите заново.")
        assertTrue(driver.texts().contains(driver.app.getString(R.string.login_title)))
        val log = server!!.requestLog()
        // Exactly two log lines end in 4001, and at least one token refresh succeeded.
        assertEquals(2, log.count { it.endsWith("-> 4001") })
        assertTrue(log.any { it.startsWith("POST /api/v1/auth/token/refresh") && it.endsWith("200") })
    }

    /** Starts [server], joins the run's LAN, signs in with a login code and opens the router setup. */
    private fun signedIn(server: ElbedorServer): AppDriver {
        // Stored first, so stop ends the server even when a later step fails.
        this.server = server.start()
        val driver = AppDriver(server).also { this.driver = it }
        // The network is registered before launch, so it already exists when the app starts.
        RunLan(router).join()
        driver.launch()
        val app = driver.app
        driver.signIn()
        driver.waitForText(app.getString(R.string.home_router_setup))
        driver.click(app.getString(R.string.home_router_setup))
        driver.waitForText(app.getString(R.string.setup_start))
        return driver
    }

    private fun dialogNodes(): List<SemanticsNode> {
        // Only the latest dialog is read, and only while it shows; otherwise no nodes.
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } ?: return emptyList()
        return driver!!.nodes(dialog.window!!.decorView)
    }

    /**
     * run on the driver puts its strings() extension in scope for the dialog nodes.
     */
    private fun dialogTexts(): List<String> = driver!!.run { dialogNodes().flatMap { it.strings() } }

    /** A session built from the stores as the app builds it on its next start. */
    private fun restart(app: ElbedorApplication): AppSession = runBlocking {
        // A scope of its own, cancelled once the session is created, so its work does not outlive
        // the check.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        AppSession.create(
            app.configRepository(), app.secureStore, scope, AndroidLanNetwork(app), AndroidSetupSockets(),
            app.settingsStore, AndroidDeviceIdProvider(app),
        ).also { scope.cancel() }
    }

    /**
     * The run's own LAN: a Wi-Fi network with the address 127.0.0.2/24. Its DNS knows only the
     * router's name, and a connection to that name on port 80 reaches the router stand-in; every
     * other probe goes to a loopback address as it is.
     */
    private class RunLan(private val router: RouterStandIn) : Network(4242) {
        fun join() {
            val connectivity = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))
            connectivity.addNetwork(
                this,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED),
            )
            connectivity.setNetworkCapabilities(this, ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            })
            connectivity.setLinkProperties(this, LinkProperties().apply {
                interfaceName = "wlan0"
                addLinkAddress(LinkAddress(InetAddress.getByName("127.0.0.2"), 24))
            })
        }

        override fun getAllByName(host: String): Array<InetAddress> {
            if (host != ROUTER_NAME) throw UnknownHostException(host)
            return arrayOf(InetAddress.getByAddress(ROUTER_NAME, byteArrayOf(127, 0, 0, 1)))
        }

        override fun getSocketFactory(): SocketFactory = object : SocketFactory() {
            override fun createSocket(): Socket = object : Socket() {
                // Only loopback targets connect; the router name on port 80 is sent to the
                // router's own port at the same address, and other targets go as given.
                override fun connect(endpoint: SocketAddress, timeout: Int) {
                    val target = endpoint as InetSocketAddress
                    check(target.address.isLoopbackAddress) { "not in the run's LAN: $target" }
                    val routerPort = target.hostString == ROUTER_NAME && target.port == 80
                    super.connect(if (routerPort) InetSocketAddress(target.address, router.port) else target, timeout)
                }
            }

            // Only the unconnected createSocket() path is supported; every other factory method
            // throws.
            override fun createSocket(host: String, port: Int): Socket = throw UnsupportedOperationException()
            override fun createSocket(host: String, port: Int, local: InetAddress, localPort: Int): Socket = throw UnsupportedOperationException()
            override fun createSocket(host: InetAddress, port: Int): Socket = throw UnsupportedOperationException()
            override fun createSocket(address: InetAddress, port: Int, local: InetAddress, localPort: Int): Socket = throw UnsupportedOperationException()
        }
    }

    private companion object {
        const val ROUTER_NAME = "openwrt.lan"
    }
}
