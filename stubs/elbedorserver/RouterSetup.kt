// Stand-in for the Elbedor server (not part of the app): the router-setup WebSocket
// (/ws/api/v1/router-setup/?ticket=T). It takes the app's "start" frame, drives the home router
// through "http_request" frames that the app carries out on its LAN, reads the "http_response" /
// "http_error" replies, and ends with "done" (or "error"). What it asks of the router is below.
package elbedorserver

import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import java.security.SecureRandom
import java.util.Base64
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * What the setup asks of the router, relative to its base URL "http://<first live host>[:port]/"
 * (port from the data file's settings.router_port, 80 leaves it out).
 */
object RouterPaths {
    /** POST, JSON {"login","password"}: 2xx sets a session cookie (Set-Cookie) and/or returns {"token"}; 401/403 = wrong credentials. */
    const val LOGIN = "api/login"

    /** GET: {"model","name","host","slug"?,"firmware"?}. */
    const val INFO = "api/info"

    /** POST, JSON {"interface_name","type":"wireguard","peer_public_key","peer_endpoint","address","allowed_ips"}: 2xx {"interface_name","public_key"}. */
    const val TUNNEL = "api/settings/tunnel"

    /** POST, no body: 2xx {"saved": true} once the settings are in the router's flash. */
    const val SAVE = "api/settings/save"

    /** The interface the setup asks the router to create. */
    const val INTERFACE_NAME = "Elbedor0"

    /** Endpoint the router's tunnel is told to reach (a stand-in value; nothing listens there). */
    const val PEER_ENDPOINT = "127.0.0.1:51820"
}

class RouterSetupSession(
    private val socket: DefaultWebSocketServerSession,
    private val state: ServerState,
    private val user: UserData,
    private val log: (String) -> Unit = {},
) {
    private var nextId = 1
    private val json = Json { ignoreUnknownKeys = true }

    private class Reply(val status: Int, val headers: Map<String, String>, val body: ByteArray) {
        fun bodyJson(): JsonObject? = parseObject(String(body, Charsets.UTF_8))
    }

    private class AppGone : Exception()

    suspend fun run() {
        try {
            val start = withTimeoutOrNull(START_TIMEOUT_MS) { nextFrame { it.str("type") == "start" } }
            if (start == null) {
                error("Приложение не прислало параметры настройки.")
                return
            }
            setup(start)
            // Let the app close first (it does on "done"/"error"); close ourselves after a while.
            withTimeoutOrNull(10_000) { while (true) socket.incoming.receive() }
        } catch (_: AppGone) {
            // the app went away
        } catch (_: ClosedReceiveChannelException) {
            // the app went away
        }
        runCatching { socket.close(CloseReason(CloseReason.Codes.NORMAL, "")) }
    }

    private suspend fun setup(start: JsonObject) {
        val login = start.str("router_login").orEmpty()
        val password = start.str("router_password").orEmpty()
        val hosts = (start["live_hosts"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }
            .orEmpty().filter { it.isNotBlank() }
        val interfaces = (start["interfaces"] as? JsonArray)?.size ?: 0
        progress("info", "Сервер Elbedor начал настройку", "интерфейсов: $interfaces, живых адресов: ${hosts.size}")
        if (login.isBlank() || password.isEmpty()) {
            error("Не указан логин или пароль роутера.")
            return
        }
        if (hosts.isEmpty()) {
            error("Роутер не найден в локальной сети. Подключитесь к Wi-Fi роутера и попробуйте снова.")
            return
        }

        // The router is the first live host whose login page answers.
        var host: String? = null
        var auth: Map<String, String> = emptyMap()
        for (candidate in hosts) {
            progress("info", "Вход в роутер", candidate)
            val reply = request(candidate, "POST", RouterPaths.LOGIN, jsonHeaders(), buildJsonObject {
                put("login", login)
                put("password", password)
            }.toString().toByteArray())
            if (reply == null) {
                progress("warning", "Адрес не ответил", candidate)
                continue
            }
            if (reply.status == 401 || reply.status == 403) {
                error("Роутер не принял логин или пароль. Проверьте их и попробуйте снова.")
                return
            }
            if (reply.status !in 200..299) {
                progress("warning", "По этому адресу не роутер", "$candidate: HTTP ${reply.status}")
                continue
            }
            host = candidate
            auth = authHeaders(reply)
            break
        }
        if (host == null) {
            error("Не удалось войти в роутер: ни один адрес не ответил как роутер.")
            return
        }
        progress("success", "Вход в роутер выполнен", host)

        val infoReply = request(host, "GET", RouterPaths.INFO, auth + ("Accept" to "application/json"), null)
        val info = infoReply?.takeIf { it.status in 200..299 }?.bodyJson()
        if (info == null) {
            error("Роутер не сообщил сведения о себе" + (infoReply?.let { " (HTTP ${it.status})" } ?: "") + ".")
            return
        }
        val model = info.str("model").orEmpty()
        val routerName = info.str("name")?.takeIf { it.isNotBlank() } ?: model.ifBlank { host }
        val slug = info.str("slug")?.takeIf { it.isNotBlank() } ?: slugify(model.ifBlank { routerName })
        progress("info", "Роутер: $routerName", listOfNotNull(model.takeIf { it.isNotBlank() }, info.str("firmware")).joinToString(", ").ifBlank { null })

        val notes = ArrayList<String>()
        val serverKey = randomKey()
        val address = "10.77.${(user.id % 250).toInt()}.${2 + nextId % 250}/32"
        val tunnelReply = request(host, "POST", RouterPaths.TUNNEL, auth + jsonHeaders(), buildJsonObject {
            put("interface_name", RouterPaths.INTERFACE_NAME)
            put("type", "wireguard")
            put("peer_public_key", serverKey)
            put("peer_endpoint", RouterPaths.PEER_ENDPOINT)
            put("address", address)
            put("allowed_ips", "10.77.0.0/16")
        }.toString().toByteArray())
        var interfaceName = ""
        var publicKey = ""
        var tunnelId: Long? = null
        if (tunnelReply != null && tunnelReply.status in 200..299) {
            val body = tunnelReply.bodyJson()
            interfaceName = body?.str("interface_name") ?: RouterPaths.INTERFACE_NAME
            publicKey = body?.str("public_key").orEmpty()
            tunnelId = state.registerTunnel(user, buildJsonObject {
                put("host", host)
                put("router_slug", slug)
                put("router_name", routerName)
                put("interface_name", interfaceName)
                put("router_public_key", publicKey)
                put("server_public_key", serverKey)
                put("address", address)
            })
            progress("success", "Туннель настроен", interfaceName)
            if (publicKey.isEmpty()) notes.add("Роутер не сообщил открытый ключ туннеля.")
        } else {
            val why = tunnelReply?.let { "HTTP ${it.status}" } ?: "нет ответа"
            progress("warning", "Туннель не настроен", why)
            notes.add("Туннель на роутере не настроен ($why). Камеры будут доступны только в локальной сети.")
        }

        var saved = false
        if (tunnelId != null) {
            val saveReply = request(host, "POST", RouterPaths.SAVE, auth + ("Accept" to "application/json"), ByteArray(0))
            saved = saveReply != null && saveReply.status in 200..299 && saveReply.bodyJson()?.bool("saved") != false
            if (saved) {
                progress("success", "Настройки сохранены в памяти роутера")
            } else {
                progress("warning", "Настройки не сохранены в памяти роутера", saveReply?.let { "HTTP ${it.status}" })
                notes.add("Настройки не сохранены в постоянную память роутера: после перезагрузки их придётся повторить.")
            }
        }

        send(buildJsonObject {
            put("type", "done")
            putJsonObject("result") {
                put("interface_name", interfaceName)
                put("local_public_key", publicKey)
                put("saved_to_flash", saved)
                putJsonArray("notes") { notes.forEach { add(it) } }
                put("host", host)
                put("router_slug", slug)
                put("router_name", routerName)
                if (tunnelId != null) put("tunnel_id", tunnelId) else put("tunnel_id", null as String?)
            }
        })
        log("router setup done for user ${user.id}: $routerName at $host, tunnel $tunnelId")
    }

    /** Has the app make one request to the router; null when the app reports http_error. */
    private suspend fun request(host: String, method: String, path: String, headers: Map<String, String>, body: ByteArray?): Reply? {
        val id = (nextId++).toString()
        val port = state.data.settings.routerPort
        val url = "http://$host" + (if (port == 80) "" else ":$port") + "/" + path
        send(buildJsonObject {
            put("type", "http_request")
            put("id", id)
            put("url", url)
            put("method", method)
            putJsonObject("headers") { headers.forEach { (k, v) -> put(k, v) } }
            if (body != null) put("body_b64", Base64.getEncoder().encodeToString(body))
        })
        val reply = try {
            withTimeout(REPLY_TIMEOUT_MS) {
                nextFrame { (it.str("type") == "http_response" || it.str("type") == "http_error") && it.idText() == id }
            }
        } catch (_: TimeoutCancellationException) {
            progress("warning", "Приложение не передало ответ роутера", "$method $path")
            return null
        }
        if (reply.str("type") == "http_error") {
            progress("warning", "Запрос к роутеру не выполнен", "$method $path: ${reply.str("message").orEmpty()}")
            return null
        }
        val status = reply.long("status")?.toInt() ?: 0
        val replyHeaders = (reply["headers"] as? JsonObject)?.mapNotNull { (k, v) ->
            (v as? JsonPrimitive)?.takeIf { it.isString }?.content?.let { k to it }
        }?.toMap().orEmpty()
        val bytes = reply.str("body_b64")?.let { runCatching { Base64.getDecoder().decode(it) }.getOrNull() } ?: ByteArray(0)
        return Reply(status, replyHeaders, bytes)
    }

    /** Bearer token that the login reply gave, for the next requests; its session cookie stays in the app's cookie jar. */
    private fun authHeaders(reply: Reply): Map<String, String> {
        val headers = LinkedHashMap<String, String>()
        val token = reply.bodyJson()?.let { it.str("token") ?: it.str("access_token") }
        if (!token.isNullOrBlank()) headers["Authorization"] = "Bearer $token"
        return headers
    }

    private suspend fun nextFrame(accept: (JsonObject) -> Boolean): JsonObject {
        while (true) {
            val frame = try {
                socket.incoming.receive()
            } catch (_: ClosedReceiveChannelException) {
                throw AppGone()
            }
            if (frame !is Frame.Text) continue
            val obj = parseObject(frame.readText()) ?: continue
            if (accept(obj)) return obj
        }
    }

    private suspend fun progress(level: String, message: String, detail: String? = null) = send(buildJsonObject {
        put("type", "progress")
        put("level", level)
        put("message", message)
        if (detail != null) put("detail", detail)
    })

    private suspend fun error(message: String) {
        log("router setup error for user ${user.id}: $message")
        send(buildJsonObject {
            put("type", "error")
            put("message", message)
        })
    }

    private suspend fun send(frame: JsonObject) {
        try {
            socket.send(Frame.Text(frame.toString()))
        } catch (_: Exception) {
            throw AppGone()
        }
    }

    private fun jsonHeaders() = mapOf("Content-Type" to "application/json", "Accept" to "application/json")

    private fun JsonObject.idText(): String? = (this["id"] as? JsonPrimitive)?.content

    companion object {
        const val START_TIMEOUT_MS = 30_000L

        /** The app gives a LAN request 12 s; a little more for the trip. */
        const val REPLY_TIMEOUT_MS = 30_000L

        fun slugify(text: String): String =
            text.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').ifBlank { "router" }

        private fun randomKey(): String = Base64.getEncoder().encodeToString(ByteArray(32).also { SecureRandom().nextBytes(it) })
    }
}
