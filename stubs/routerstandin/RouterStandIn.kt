// Stand-in for the home router (not part of the app): the admin pages of its web interface that the
// Elbedor server's router setup asks for (elbedorserver.RouterPaths): POST api/login checks the
// router's own login and password and sets a session cookie; GET api/info; POST api/settings/tunnel
// writes the tunnel setting to the running configuration (GET api/settings/tunnel reads it back);
// POST api/settings/save copies the running configuration to flash. Every page but the login needs
// the session cookie. It listens on 127.0.0.1 only; a run maps the router's LAN name and port 80 to it.
package routerstandin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Collections
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class RouterStandIn(
    /** The admin login of the router's web interface. */
    val login: String = "admin",
    /** The admin password of the router's web interface. */
    val password: String = "router-pass",
    val model: String = "Keenetic Giga (KN-1011)",
    val name: String = "Keenetic Giga",
    val firmware: String = "4.2.1",
    /** Port on 127.0.0.1; 0 picks a free one. */
    private val requestedPort: Int = 0,
) {
    private var server: HttpServer? = null
    private val sessions = Collections.synchronizedSet(HashSet<String>())
    private val running = Collections.synchronizedMap(LinkedHashMap<String, JsonObject>())
    private val flash = Collections.synchronizedMap(LinkedHashMap<String, JsonObject>())
    private val requests = Collections.synchronizedList(ArrayList<String>())
    private val publicKey = Base64.getEncoder().encodeToString(randomBytes(32))

    val port: Int get() = checkNotNull(server) { "router not started" }.address.port

    fun start(): RouterStandIn {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0)
        http.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        http.start()
        server = http
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** The tunnel settings saved to flash, by interface name. */
    fun flash(): Map<String, JsonObject> = synchronized(flash) { LinkedHashMap(flash) }

    /** "METHOD /path [session] -> status" of the requests served so far. */
    fun requestLog(): List<String> = synchronized(requests) { requests.toList() }

    private fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        val session = exchange.requestHeaders["Cookie"].orEmpty()
            .flatMap { it.split(';') }
            .map { it.trim() }
            .firstOrNull { it.startsWith("$COOKIE=") && it.substringAfter('=') in sessions }
        val (status, body) = when {
            method == "POST" && path == "/api/login" -> login(exchange)
            session == null -> 401 to error("Требуется вход")
            method == "GET" && path == "/api/info" -> 200 to buildJsonObject {
                put("model", model)
                put("name", name)
                put("host", exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':'))
                put("firmware", firmware)
            }
            method == "POST" && path == "/api/settings/tunnel" -> writeTunnel(exchange)
            method == "GET" && path == "/api/settings/tunnel" ->
                200 to JsonObject(synchronized(running) { LinkedHashMap(running) })
            method == "POST" && path == "/api/settings/save" -> {
                synchronized(running) { flash.putAll(running) }
                200 to buildJsonObject { put("saved", true) }
            }
            else -> 404 to error("Нет такой страницы")
        }
        requests.add("$method $path" + (if (session != null) " [session]" else "") + " -> $status")
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun login(exchange: HttpExchange): Pair<Int, JsonObject> {
        val body = readJson(exchange)
        if (body?.str("login") != login || body.str("password") != password) {
            return 401 to error("Неверный логин или пароль")
        }
        val token = Base64.getUrlEncoder().withoutPadding().encodeToString(randomBytes(18))
        sessions.add(token)
        val expires = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).plusHours(1))
        exchange.responseHeaders.add("Set-Cookie", "$COOKIE=$token; Path=/; Expires=$expires; HttpOnly; SameSite=Strict")
        return 200 to buildJsonObject { put("ok", true) }
    }

    private fun writeTunnel(exchange: HttpExchange): Pair<Int, JsonObject> {
        val body = readJson(exchange)
        val interfaceName = body?.str("interface_name")?.takeIf { it.isNotBlank() }
        if (interfaceName == null || body.str("peer_public_key").isNullOrBlank()) {
            return 400 to error("Не указаны интерфейс или ключ")
        }
        running[interfaceName] = buildJsonObject {
            body.forEach { (key, value) -> put(key, value) }
            put("public_key", publicKey)
        }
        return 200 to buildJsonObject {
            put("interface_name", interfaceName)
            put("public_key", publicKey)
        }
    }

    private fun readJson(exchange: HttpExchange): JsonObject? =
        runCatching { Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()) as? JsonObject }.getOrNull()

    private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    private fun error(message: String) = buildJsonObject { put("error", message) }

    companion object {
        const val COOKIE = "sid"

        private fun randomBytes(size: Int): ByteArray = ByteArray(size).also { SecureRandom().nextBytes(it) }
    }
}
