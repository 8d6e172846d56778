// Stand-in for the Elbedor server (not part of the app): the server object that tests start and
// stop, with the hooks they use. It serves on 127.0.0.1 only: the HTTP API under /api/v1, the web
// login page (/settings?tab=mobile&state=S), media, live HLS and the router-setup WebSocket on one
// port, and the RTMPS ingest on another.
package elbedorserver

import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.response.ApplicationSendPipeline
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.close
import java.io.File
import java.util.Collections
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject

class ElbedorServer(
    /** The data file (users, places, cameras, phone cameras, settings). */
    val dataFile: File,
    /** HTTP port on 127.0.0.1; 0 picks a free one. */
    private val requestedPort: Int = 0,
    /** RTMPS port on 127.0.0.1; 0 picks a free one. */
    private val requestedRtmpsPort: Int = 0,
    /** PKCS12 store with the TLS key for 127.0.0.1 (password [STUB_KEYSTORE_PASSWORD]). */
    val keystoreFile: File = File(dataFile.absoluteFile.parentFile, "elbedor-stub.p12"),
    /** Print each request and event to standard output. */
    val verbose: Boolean = false,
) {
    val data: ServerData = ServerData.load(dataFile)
    val state: ServerState = ServerState(data)

    /** The certificate of the RTMPS ingest as PEM, for clients that must trust it. */
    val certificateFile: File = File(keystoreFile.absoluteFile.parentFile, "elbedor-stub.crt")

    private var engine: EmbeddedServer<*, *>? = null
    private var ingest: RtmpsIngest? = null
    private var boundPort = -1
    private val requests = Collections.synchronizedList(ArrayList<String>())

    val port: Int get() = boundPort.also { check(it > 0) { "server not started" } }
    val rtmpsPort: Int get() = checkNotNull(ingest) { "server not started" }.port
    val webUrl: String get() = "http://127.0.0.1:$port"
    val apiBaseUrl: String get() = "$webUrl/api/v1"

    fun start(): ElbedorServer {
        check(engine == null) { "already started" }
        val ingest = RtmpsIngest(state, keystoreFile, requestedRtmpsPort, ::log)
        this.ingest = ingest
        state.onPublishSessionEnded = { ingest.endSession(it.key) }
        val server = embeddedServer(CIO, host = "127.0.0.1", port = requestedPort) { module() }
        server.start(wait = false)
        engine = server
        boundPort = runBlocking { server.engine.resolvedConnectors().first().port }
        log("Elbedor stand-in: API $apiBaseUrl, web $webUrl, RTMPS rtmps://127.0.0.1:${ingest.port}/${ingest.app}/<key>")
        return this
    }

    fun stop() {
        ingest?.stop()
        ingest = null
        engine?.stop(200, 2000)
        engine = null
    }

    private fun Application.module() {
        install(WebSockets) {
            timeoutMillis = 60_000
            maxFrameSize = 16L * 1024 * 1024
        }
        val api = ApiHandler(this@ElbedorServer)
        // Recorded as a response goes out, before its bytes: a request that the client sends after
        // reading it comes later in the log.
        sendPipeline.intercept(ApplicationSendPipeline.After) { content ->
            if (call.request.path() == ROUTER_SETUP_PATH) return@intercept
            val status = (content as? OutgoingContent)?.status ?: call.response.status() ?: HttpStatusCode.OK
            record("${call.request.httpMethod.value} ${call.request.path()} -> ${status.value}")
        }
        intercept(ApplicationCallPipeline.Plugins) {
            if (call.request.path() == ROUTER_SETUP_PATH) return@intercept
            api.handle(call)
            finish()
        }
        routing {
            webSocket(ROUTER_SETUP_PATH) {
                val user = state.redeemTicket(call.request.queryParameters["ticket"])
                record("WS ${call.request.path()} -> ${if (user == null) 4001 else 101}")
                if (user == null) {
                    close(CloseReason(UNAUTHORIZED_CLOSE.toShort(), "Тикет недействителен"))
                    return@webSocket
                }
                RouterSetupSession(this, state, user, ::log).run()
            }
        }
    }

    internal fun record(line: String) {
        synchronized(requests) {
            requests.add(line)
            if (requests.size > 2000) requests.subList(0, 1000).clear()
        }
        log(line)
    }

    internal fun log(line: String) {
        if (verbose) println("[elbedor] $line")
    }

    internal fun rtmpsUrl(key: String): String = "rtmps://127.0.0.1:$rtmpsPort/${checkNotNull(ingest).app}/$key"

    // ---- hooks for tests -----------------------------------------------------------------------

    /** A fresh single-use login code, as the web page issues it (default: the data file's first user). */
    fun issueLoginCode(userId: Long? = null): String = state.issueLoginCode(userId ?: data.users.first().id)

    /** The web page that issues a code and sends the browser back to the app with [loginState]. */
    fun loginPageUrl(loginState: String): String =
        "$webUrl/settings?tab=mobile&state=" + java.net.URLEncoder.encode(loginState, Charsets.UTF_8)

    /** The live playlist URL of a camera (as media_proxy_live_hls_url gives it). */
    fun liveHlsUrl(cameraId: Long): String = "$webUrl/live/$cameraId/index.m3u8"

    /** Makes a camera's playlist advance (NORMAL), stop advancing (FROZEN), or answer 404 / 500. */
    fun setLiveMode(cameraId: Long, mode: LiveMode) = state.setLiveMode(cameraId, mode)

    /** Overrides a camera's is_online (null = unknown); [clearCameraOnline] goes back to the data. */
    fun setCameraOnline(cameraId: Long, online: Boolean?) = state.setOnline(cameraId, online)

    fun clearCameraOnline(cameraId: Long) = state.clearOnline(cameraId)

    /** Lifetime of access tokens issued from now on (null = the data file's). */
    var accessTtlSeconds: Long?
        get() = state.accessTtlOverrideSeconds
        set(value) { state.accessTtlOverrideSeconds = value }

    /** Every access token issued so far stops working (as if expired); refresh still works. */
    fun expireAccessTokens() = state.expireAccessTokens()

    /** Every session is revoked: access and refresh tokens stop working. */
    fun revokeAllSessions() = state.revokeAllSessions()

    /** What the RTMPS ingest has received for a camera, or null when nothing ever connected. */
    fun ingestStats(cameraId: Long): IngestStats? = state.ingestStatsOrNull(cameraId)

    /** Number of open RTMPS connections. */
    fun rtmpsConnections(): Int = ingest?.connectionCount() ?: 0

    fun phoneCameras(): List<PhoneCameraRecord> = state.phoneCameras()

    fun publishSessions(): List<PublishSessionRecord> = state.publishSessions()

    /** Bindings made through POST router-setup/place-routers/. */
    fun placeRouters(): List<JsonObject> = state.placeRouters()

    /** Tunnels set up through the router-setup socket. */
    fun tunnels(): List<JsonObject> = state.tunnels()

    /** Times (epoch ms) of the app's pings for a user. */
    fun pings(userId: Long = data.users.first().id): List<Long> = state.pings(userId)

    /** "METHOD /path -> status" of the requests served so far (the last 1000 or more). */
    fun requestLog(): List<String> = synchronized(requests) { requests.toList() }

    companion object {
        const val ROUTER_SETUP_PATH = "/ws/api/v1/router-setup/"
        const val UNAUTHORIZED_CLOSE = 4001
    }
}
