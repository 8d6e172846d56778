// Stand-in for the Elbedor server (not part of the app): the HTTP side - the API under /api/v1 with
// its paths exactly as the app calls them (trailing slashes included), the web login page, the
// archive page, media PNGs and the live HLS playlists and segments.
package elbedorserver

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.header
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.request.receiveText
import io.ktor.server.response.header
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import java.net.URLEncoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class ApiHandler(private val server: ElbedorServer) {
    private val state get() = server.state
    private val data get() = server.data

    private class Req(val call: ApplicationCall, val groups: List<String>) {
        fun long(i: Int): Long = groups[i].toLong()
    }

    private class Route(val method: HttpMethod, val pattern: Regex, val handler: suspend (Req) -> Unit)

    private val routes = listOf(
        // web
        Route(HttpMethod.Get, Regex("/"), ::index),
        Route(HttpMethod.Get, Regex("/settings"), ::loginPage),
        Route(HttpMethod.Get, Regex("/places/(\\d+)/cameras/(\\d+)"), ::archivePage),
        Route(HttpMethod.Get, Regex("/media/.+\\.png"), ::media),
        Route(HttpMethod.Get, Regex("/live/(\\d+)/index\\.m3u8"), ::livePlaylist),
        Route(HttpMethod.Get, Regex("/live/(\\d+)/seg(\\d+)\\.ts"), ::liveSegment),
        // API
        Route(HttpMethod.Post, Regex("$API/auth/mobile/login/"), ::login),
        Route(HttpMethod.Post, Regex("$API/auth/token/refresh"), ::refresh),
        Route(HttpMethod.Post, Regex("$API/auth/logout"), ::logout),
        Route(HttpMethod.Get, Regex("$API/auth/profile"), ::profile),
        Route(HttpMethod.Post, Regex("$API/auth/mobile/ping/"), ::ping),
        Route(HttpMethod.Post, Regex("$API/auth/ws-ticket"), ::wsTicket),
        Route(HttpMethod.Get, Regex("$API/places/"), ::places),
        Route(HttpMethod.Get, Regex("$API/places/(\\d+)/cameras/"), ::cameras),
        Route(HttpMethod.Get, Regex("$API/places/(\\d+)/cameras/live-status/"), ::liveStatus),
        Route(HttpMethod.Post, Regex("$API/places/(\\d+)/cameras/(\\d+)/publish-session/"), ::publishSession),
        Route(HttpMethod.Post, Regex("$API/places/(\\d+)/cameras/(\\d+)/publish-session/stop/"), ::publishSessionStop),
        Route(HttpMethod.Get, Regex("$API/phone-cameras/current/"), ::currentPhoneCamera),
        Route(HttpMethod.Get, Regex("$API/phone-cameras/places/"), ::phoneCameraPlaces),
        Route(HttpMethod.Post, Regex("$API/phone-cameras/"), ::createPhoneCamera),
        Route(HttpMethod.Post, Regex("$API/router-setup/place-routers/"), ::placeRouter),
    )

    suspend fun handle(call: ApplicationCall) {
        val path = call.request.path()
        val method = call.request.httpMethod
        val matching = routes.mapNotNull { route -> route.pattern.matchEntire(path)?.let { route to it } }
        val found = matching.firstOrNull { it.first.method == method }
        try {
            when {
                found != null -> {
                    val (route, match) = found
                    route.handler(Req(call, match.groupValues.drop(1)))
                }
                matching.isNotEmpty() -> {
                    call.response.header(HttpHeaders.Allow, matching.joinToString(", ") { it.first.method.value })
                    message(call, 405, "Метод ${method.value} не разрешён.")
                }
                else -> message(call, 404, "Не найдено.")
            }
        } catch (e: NumberFormatException) {
            message(call, 404, "Не найдено.")
        }
    }

    // ---- responses -----------------------------------------------------------------------------

    private suspend fun json(call: ApplicationCall, status: Int, body: JsonElement) =
        call.respondText(body.toString(), ContentType.Application.Json, HttpStatusCode.fromValue(status))

    private suspend fun message(call: ApplicationCall, status: Int, text: String) =
        json(call, status, buildJsonObject { put("message", text) })

    private suspend fun fieldError(call: ApplicationCall, field: String, detail: String, status: Int = 400) =
        json(call, status, buildJsonObject {
            putJsonArray("errors") { addJsonObject { put("field", field); put("detail", detail) } }
        })

    private suspend fun body(call: ApplicationCall): JsonObject =
        parseObject(runCatching { call.receiveText() }.getOrDefault("")) ?: JsonObject(emptyMap())

    /** The signed-in user, or null after answering 401 {"message"}. */
    private suspend fun user(call: ApplicationCall): UserData? {
        val header = call.request.header(HttpHeaders.Authorization)
        val token = header?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()
        if (token.isNullOrEmpty()) {
            message(call, 401, "Учётные данные не были предоставлены.")
            return null
        }
        return state.userForAccess(token) ?: run {
            message(call, 401, "Токен недействителен или просрочен.")
            null
        }
    }

    private fun userJson(user: UserData): JsonObject = buildJsonObject {
        put("id", user.id)
        put("first_name", user.firstName)
        put("last_name", user.lastName)
        put("email", user.email)
        put("phone", user.phone)
        put("avatar", user.avatar)
    }

    private fun placeJson(place: PlaceData): JsonObject = buildJsonObject {
        put("id", place.id)
        put("title", place.title)
        put("address", place.address)
        put("image", place.image)
        put("cameras_count", state.camerasOf(place.id).size)
    }

    private fun cameraJson(camera: CameraView): JsonObject = buildJsonObject {
        put("id", camera.id)
        put("camera_name", camera.name)
        put("is_online", camera.isOnline)
        put("thumbnail_from_camera", camera.thumbnail)
        put("media_proxy_live_hls_url", if (camera.hasLive) server.liveHlsUrl(camera.id) else null)
    }

    private fun phoneCameraJson(camera: PhoneCameraRecord, user: UserData): JsonObject = buildJsonObject {
        put("camera_id", camera.cameraId)
        put("place_id", camera.placeId)
        put("camera_name", camera.name)
        put("can_broadcast", camera.canBroadcast && state.placeOf(user, camera.placeId) != null)
    }

    /** One page of [items] as {"count","results","next","previous"}, or null after answering 404. */
    private suspend fun page(call: ApplicationCall, path: String, items: List<JsonObject>): JsonObject? {
        val query = call.request.queryParameters
        val page = query["page"]?.toIntOrNull() ?: if (query["page"] == null) 1 else 0
        val size = (query["page_size"]?.toIntOrNull() ?: 100).coerceIn(1, 1000)
        val pages = maxOf(1, (items.size + size - 1) / size)
        if (page < 1 || page > pages) {
            message(call, 404, "Неверная страница.")
            return null
        }
        val slice = items.drop((page - 1) * size).take(size)
        fun link(n: Int) = "${server.apiBaseUrl}/$path?page=$n&page_size=$size"
        return buildJsonObject {
            put("count", items.size)
            put("next", if (page < pages) link(page + 1) else null)
            put("previous", if (page > 1) link(page - 1) else null)
            put("results", JsonArray(slice))
        }
    }

    // ---- auth ----------------------------------------------------------------------------------

    private suspend fun login(r: Req) {
        val code = body(r.call).str("code")?.filter { it.isDigit() }
        if (code.isNullOrEmpty()) return fieldError(r.call, "code", "Введите код из личного кабинета.")
        if (code.length != 8) return fieldError(r.call, "code", "Код состоит из 8 цифр.")
        val user = state.redeemLoginCode(code)
            ?: return fieldError(r.call, "code", "Код неверный или устарел. Получите новый код в личном кабинете.")
        val tokens = state.signIn(user)
        json(r.call, 200, buildJsonObject {
            put("access", tokens.access)
            put("refresh", tokens.refresh)
            put("user", userJson(user))
        })
    }

    private suspend fun refresh(r: Req) {
        val refresh = body(r.call).str("refresh")
        if (refresh.isNullOrEmpty()) return fieldError(r.call, "refresh", "Обязательное поле.")
        val tokens = state.refresh(refresh) ?: return message(r.call, 401, "Токен обновления недействителен или отозван.")
        json(r.call, 200, buildJsonObject {
            put("access", tokens.access)
            put("refresh", tokens.refresh)
        })
    }

    private suspend fun logout(r: Req) {
        val refresh = body(r.call).str("refresh")
        if (refresh.isNullOrEmpty()) return fieldError(r.call, "refresh", "Обязательное поле.")
        if (!state.logout(refresh)) return message(r.call, 401, "Токен обновления недействителен или отозван.")
        json(r.call, 200, buildJsonObject { put("message", "Сеанс завершён.") })
    }

    private suspend fun profile(r: Req) {
        val user = user(r.call) ?: return
        json(r.call, 200, userJson(user))
    }

    private suspend fun ping(r: Req) {
        val user = user(r.call) ?: return
        state.recordPing(user)
        json(r.call, 200, buildJsonObject { put("status", "ok") })
    }

    private suspend fun wsTicket(r: Req) {
        val user = user(r.call) ?: return
        json(r.call, 200, buildJsonObject { put("ticket", state.issueTicket(user)) })
    }

    // ---- places and cameras --------------------------------------------------------------------

    private suspend fun places(r: Req) {
        val user = user(r.call) ?: return
        val page = page(r.call, "places/", state.placesOf(user).map(::placeJson)) ?: return
        json(r.call, 200, page)
    }

    private suspend fun cameras(r: Req) {
        val user = user(r.call) ?: return
        val place = state.placeOf(user, r.long(0)) ?: return message(r.call, 404, "Место не найдено.")
        val page = page(r.call, "places/${place.id}/cameras/", state.camerasOf(place.id).map(::cameraJson)) ?: return
        json(r.call, 200, page)
    }

    private suspend fun liveStatus(r: Req) {
        val user = user(r.call) ?: return
        val place = state.placeOf(user, r.long(0)) ?: return message(r.call, 404, "Место не найдено.")
        json(r.call, 200, buildJsonArray {
            state.camerasOf(place.id).forEach { camera ->
                addJsonObject {
                    put("camera_id", camera.id)
                    put("is_online", camera.isOnline)
                    put("thumbnail_from_camera", camera.thumbnail)
                }
            }
        })
    }

    // ---- phone cameras -------------------------------------------------------------------------

    private suspend fun currentPhoneCamera(r: Req) {
        val user = user(r.call) ?: return
        val deviceId = r.call.request.header("X-Device-Id")?.trim()
        if (deviceId.isNullOrEmpty()) return message(r.call, 400, "Не передан идентификатор устройства (X-Device-Id).")
        val camera = state.phoneCameraOfDevice(deviceId)
            ?: return message(r.call, 404, "Для этого устройства камера не создана.")
        if (camera.userId != user.id) return message(r.call, 409, "Камера этого телефона привязана к другой учётной записи.")
        json(r.call, 200, phoneCameraJson(camera, user))
    }

    private suspend fun phoneCameraPlaces(r: Req) {
        val user = user(r.call) ?: return
        json(r.call, 200, buildJsonArray {
            state.placesOf(user).forEach { place -> addJsonObject { put("id", place.id); put("title", place.title) } }
        })
    }

    private suspend fun createPhoneCamera(r: Req) {
        val user = user(r.call) ?: return
        val body = body(r.call)
        val placeId = body.long("place_id") ?: return fieldError(r.call, "place_id", "Выберите место.")
        val name = body.str("camera_name")?.trim().orEmpty()
        val deviceId = body.str("device_id")?.trim().orEmpty()
        if (name.isEmpty()) return fieldError(r.call, "camera_name", "Введите название камеры.")
        if (name.length > 100) return fieldError(r.call, "camera_name", "Название не длиннее 100 символов.")
        if (deviceId.isEmpty()) return fieldError(r.call, "device_id", "Не передан идентификатор устройства.")
        if (state.placeOf(user, placeId) == null) return fieldError(r.call, "place_id", "Место не найдено.")
        val existing = state.phoneCameraOfDevice(deviceId)
        if (existing != null && existing.userId != user.id) {
            return message(r.call, 409, "Камера этого телефона привязана к другой учётной записи.")
        }
        val (camera, created) = state.createPhoneCamera(user, placeId, name, deviceId)
        json(r.call, if (created) 201 else 200, phoneCameraJson(camera, user))
    }

    private suspend fun publishSession(r: Req) {
        val user = user(r.call) ?: return
        val deviceId = body(r.call).str("device_id")?.trim().orEmpty()
        if (deviceId.isEmpty()) return fieldError(r.call, "device_id", "Обязательное поле.")
        val ofDevice = state.phoneCameraOfDevice(deviceId)
        if (ofDevice != null && ofDevice.userId != user.id) {
            return message(r.call, 409, "Камера этого телефона привязана к другой учётной записи.")
        }
        val place = state.placeOf(user, r.long(0)) ?: return message(r.call, 404, "Место не найдено.")
        val camera = state.camera(place.id, r.long(1)) ?: return message(r.call, 404, "Камера удалена.")
        val phone = camera.phone ?: return message(r.call, 403, "Эта камера не принимает трансляцию с телефона.")
        if (!phone.canBroadcast) return message(r.call, 403, "Трансляция с этой камеры запрещена.")
        if (phone.deviceId != deviceId) return message(r.call, 403, "Камера привязана к другому устройству.")
        val session = state.startPublishSession(user, phone, deviceId)
        val p = data.publish
        json(r.call, 200, buildJsonObject {
            put("url", server.rtmpsUrl(session.key))
            put("max_bitrate_kbps", p.maxBitrateKbps)
            put("audio_bitrate_kbps", p.audioBitrateKbps)
            put("width", p.width)
            put("height", p.height)
            put("fps", p.fps)
            put("keyframe_interval_s", p.keyframeIntervalSeconds)
            put("audio", p.audio)
        })
    }

    private suspend fun publishSessionStop(r: Req) {
        val user = user(r.call) ?: return
        val place = state.placeOf(user, r.long(0)) ?: return message(r.call, 404, "Место не найдено.")
        val camera = state.camera(place.id, r.long(1)) ?: return message(r.call, 404, "Камера удалена.")
        val stopped = state.stopPublishSessions(camera.id)
        json(r.call, 200, buildJsonObject { put("stopped", stopped) })
    }

    // ---- router setup --------------------------------------------------------------------------

    private suspend fun placeRouter(r: Req) {
        val user = user(r.call) ?: return
        val body = body(r.call)
        val placeId = body.long("place_id") ?: return fieldError(r.call, "place_id", "Обязательное поле.")
        for (field in listOf("host", "name", "router_slug", "interface_name")) {
            if (body[field] !is JsonPrimitive || body.str(field) == null) return fieldError(r.call, field, "Обязательное поле.")
        }
        if (state.placeOf(user, placeId) == null) return message(r.call, 400, "Место не найдено среди ваших мест.")
        val tunnelId = body.long("tunnel_id")
        if (tunnelId != null && state.tunnel(tunnelId)?.long("user_id") != user.id) {
            return fieldError(r.call, "tunnel_id", "Туннель не найден.")
        }
        val id = state.addPlaceRouter(user, body)
        json(r.call, 201, buildJsonObject { put("id", id) })
    }

    // ---- web pages and media -------------------------------------------------------------------

    private suspend fun index(r: Req) {
        html(r.call, 200, "Elbedor (стенд)", """
            <h1>Elbedor — тестовый стенд</h1>
            <p>API: <code>${esc(server.apiBaseUrl)}</code></p>
            <p><a href="/settings?tab=mobile">Получить код для входа в мобильное приложение</a></p>
        """.trimIndent())
    }

    private suspend fun loginPage(r: Req) {
        val user = data.users.first()
        val code = state.issueLoginCode(user.id)
        val loginState = r.call.request.queryParameters["state"]?.takeIf { it.isNotEmpty() }
        val link = "elbedor://login?code=$code" + (loginState?.let { "&state=" + URLEncoder.encode(it, Charsets.UTF_8) } ?: "")
        val shown = "${code.substring(0, 3)}-${code.substring(3, 5)}-${code.substring(5)}"
        val minutes = (data.settings.loginCodeTtlSeconds + 59) / 60
        r.call.response.header(HttpHeaders.CacheControl, "no-store")
        html(r.call, 200, "Вход в мобильное приложение — Elbedor", """
            <h1>Вход в мобильное приложение</h1>
            <p>Вы вошли как <b>${esc("${user.firstName} ${user.lastName}".trim())}</b>${user.email?.let { " (" + esc(it) + ")" } ?: ""}.</p>
            <p>Код для входа:</p>
            <p class="code" id="login-code" data-code="$code">$shown</p>
            <p>Код действует $minutes мин. и подходит для одного входа.</p>
            <p><a class="button" id="open-app" href="${esc(link)}">Открыть приложение Elbedor</a></p>
            <p class="hint">Если приложение не открылось, введите код вручную на экране входа.</p>
        """.trimIndent())
    }

    private suspend fun archivePage(r: Req) {
        html(r.call, 200, "Архив камеры — Elbedor", """
            <h1>Архив камеры</h1>
            <p>Место ${r.groups[0]}, камера ${r.groups[1]}.</p>
            <p>Записей в архиве тестового стенда нет.</p>
        """.trimIndent())
    }

    private suspend fun html(call: ApplicationCall, status: Int, title: String, body: String) {
        val page = """
            <!doctype html>
            <html lang="ru">
            <head>
            <meta charset="utf-8">
            <meta name="viewport" content="width=device-width, initial-scale=1">
            <title>${esc(title)}</title>
            <style>
            body { font-family: sans-serif; max-width: 32rem; margin: 2rem auto; padding: 0 1rem; color: #1b1b1f; }
            .code { font-size: 2.5rem; font-weight: bold; letter-spacing: 0.1em; }
            .button { display: inline-block; padding: 0.8rem 1.2rem; background: #3457d5; color: #fff; border-radius: 0.5rem; text-decoration: none; }
            .hint { color: #5d5e67; }
            </style>
            </head>
            <body>
            $body
            </body>
            </html>
        """.trimIndent()
        call.respondText(page, ContentType.Text.Html.withParameter("charset", "utf-8"), HttpStatusCode.fromValue(status))
    }

    private suspend fun media(r: Req) {
        val still = r.call.request.queryParameters["v"]?.toLongOrNull() ?: 0
        r.call.response.header(HttpHeaders.CacheControl, "public, max-age=3600")
        r.call.respondBytes(Media.png(r.call.request.path(), still), ContentType.Image.PNG)
    }

    // ---- live HLS ------------------------------------------------------------------------------

    private suspend fun livePlaylist(r: Req) {
        val user = user(r.call) ?: return
        val camera = state.cameraOfUser(user, r.long(0)) ?: return message(r.call, 404, "Камера не найдена.")
        if (!camera.hasLive) return message(r.call, 404, "У камеры нет эфира.")
        when (state.liveMode(camera.id)) {
            LiveMode.NOT_FOUND -> return message(r.call, 404, "Эфир камеры не найден.")
            LiveMode.ERROR -> return message(r.call, 500, "Ошибка медиасервера.")
            else -> Unit
        }
        if (camera.phone != null && camera.isOnline != true) {
            return message(r.call, 404, "Камера сейчас не ведёт трансляцию.")
        }
        val at = state.frozenAt(camera.id) ?: state.now()
        val s = data.settings
        val window = Hls.window(at, state.startedAtMillis, s.hlsTargetDurationSeconds, s.hlsWindowSegments)
        r.call.response.header(HttpHeaders.CacheControl, "no-cache")
        r.call.respondText(
            Hls.playlist(window, s.hlsTargetDurationSeconds),
            ContentType.parse("application/vnd.apple.mpegurl"),
        )
    }

    private suspend fun liveSegment(r: Req) {
        val cameraId = r.long(0)
        val n = r.long(1)
        val exists = data.cameras.any { it.id == cameraId && it.live } || state.phoneCamera(cameraId) != null
        val s = data.settings
        val latest = Hls.window(state.now(), state.startedAtMillis, s.hlsTargetDurationSeconds, s.hlsWindowSegments).last
        if (!exists || n > latest + 1) return message(r.call, 404, "Сегмент не найден.")
        r.call.response.header(HttpHeaders.CacheControl, "public, max-age=60")
        r.call.respondBytes(Hls.segment(n, s.hlsTargetDurationSeconds), ContentType.parse("video/mp2t"))
    }

    private companion object {
        const val API = "/api/v1"

        fun esc(text: String): String = text
            .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;")
    }
}
