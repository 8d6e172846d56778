// Stand-in for the Elbedor server (not part of the app): the data file (stubs/elbedor-server.json)
// read into plain classes, and small JSON helpers used by the other files.
package elbedorserver

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull

class UserData(
    val id: Long,
    val firstName: String,
    val lastName: String,
    val email: String?,
    val phone: String?,
    val avatar: String?,
    val placeIds: List<Long>,
)

class PlaceData(
    val id: Long,
    val title: String,
    val address: String?,
    val image: String?,
)

class CameraData(
    val id: Long,
    val placeId: Long,
    val name: String,
    val online: Boolean?,
    val live: Boolean,
    val liveMode: LiveMode,
    val thumbnail: String?,
)

class PhoneCameraData(
    val cameraId: Long,
    val placeId: Long,
    val userId: Long,
    val name: String,
    val deviceId: String,
    val canBroadcast: Boolean,
)

/** How a camera's live playlist behaves; tests switch it to exercise the app's reconnects. */
enum class LiveMode {
    /** The playlist gains a segment every target duration. */
    NORMAL,

    /** The playlist is served but stops advancing (same media sequence, same segments). */
    FROZEN,

    /** The playlist answers 404 {"message"}. */
    NOT_FOUND,

    /** The playlist answers 500 {"message"}. */
    ERROR;

    companion object {
        fun parse(text: String?): LiveMode = when (text?.trim()?.lowercase()) {
            null, "", "normal" -> NORMAL
            "frozen", "stuck" -> FROZEN
            "not_found", "404" -> NOT_FOUND
            "error", "500" -> ERROR
            else -> throw IllegalArgumentException("unknown live_mode: $text")
        }
    }
}

class Settings(
    val accessTtlSeconds: Long,
    val refreshTtlSeconds: Long,
    val loginCodeTtlSeconds: Long,
    val wsTicketTtlSeconds: Long,
    val publishKeyTtlSeconds: Long,
    val onlineWindowSeconds: Long,
    val thumbnailPeriodSeconds: Long,
    val hlsTargetDurationSeconds: Int,
    val hlsWindowSegments: Int,
    val rtmpsPort: Int,
    val routerPort: Int,
)

class PublishSettings(
    val maxBitrateKbps: Int,
    val audioBitrateKbps: Int,
    val width: Int,
    val height: Int,
    val fps: Int,
    val keyframeIntervalSeconds: Int,
    val audio: Boolean,
)

class ServerData(
    val settings: Settings,
    val publish: PublishSettings,
    val users: List<UserData>,
    val places: List<PlaceData>,
    val cameras: List<CameraData>,
    val phoneCameras: List<PhoneCameraData>,
) {
    companion object {
        fun load(file: File): ServerData = parse(file.readText(Charsets.UTF_8))

        fun parse(text: String): ServerData {
            val root = Json.parseToJsonElement(text) as? JsonObject
                ?: throw IllegalArgumentException("the data file must hold a JSON object")
            val s = root.obj("settings") ?: JsonObject(emptyMap())
            val settings = Settings(
                accessTtlSeconds = s.long("access_ttl_seconds") ?: 300,
                refreshTtlSeconds = s.long("refresh_ttl_seconds") ?: 30L * 24 * 3600,
                loginCodeTtlSeconds = s.long("login_code_ttl_seconds") ?: 300,
                wsTicketTtlSeconds = s.long("ws_ticket_ttl_seconds") ?: 60,
                publishKeyTtlSeconds = s.long("publish_key_ttl_seconds") ?: 600,
                onlineWindowSeconds = s.long("online_window_seconds") ?: 5,
                thumbnailPeriodSeconds = s.long("thumbnail_period_seconds") ?: 30,
                hlsTargetDurationSeconds = (s.long("hls_target_duration_seconds") ?: 2).toInt().coerceAtLeast(1),
                hlsWindowSegments = (s.long("hls_window_segments") ?: 6).toInt().coerceAtLeast(3),
                rtmpsPort = (s.long("rtmps_port") ?: 1935).toInt(),
                routerPort = (s.long("router_port") ?: 80).toInt(),
            )
            val p = root.obj("publish") ?: JsonObject(emptyMap())
            val publish = PublishSettings(
                maxBitrateKbps = (p.long("max_bitrate_kbps") ?: 2500).toInt(),
                audioBitrateKbps = (p.long("audio_bitrate_kbps") ?: 64).toInt(),
                width = (p.long("width") ?: 1280).toInt(),
                height = (p.long("height") ?: 720).toInt(),
                fps = (p.long("fps") ?: 30).toInt(),
                keyframeIntervalSeconds = (p.long("keyframe_interval_s") ?: 2).toInt(),
                audio = p.bool("audio") ?: true,
            )
            val users = root.objects("users").map { u ->
                UserData(
                    id = u.requireLong("id"),
                    firstName = u.str("first_name").orEmpty(),
                    lastName = u.str("last_name").orEmpty(),
                    email = u.str("email"),
                    phone = u.str("phone"),
                    avatar = u.str("avatar"),
                    placeIds = (u["places"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.longOrNull }.orEmpty(),
                )
            }
            val places = root.objects("places").map { o ->
                PlaceData(o.requireLong("id"), o.str("title").orEmpty(), o.str("address"), o.str("image"))
            }
            val cameras = root.objects("cameras").map { o ->
                CameraData(
                    id = o.requireLong("id"),
                    placeId = o.requireLong("place_id"),
                    name = o.str("camera_name").orEmpty(),
                    online = o.bool("online"),
                    live = o.bool("live") ?: true,
                    liveMode = LiveMode.parse(o.str("live_mode")),
                    thumbnail = o.str("thumbnail"),
                )
            }
            val phoneCameras = root.objects("phone_cameras").map { o ->
                PhoneCameraData(
                    cameraId = o.requireLong("camera_id"),
                    placeId = o.requireLong("place_id"),
                    userId = o.requireLong("user_id"),
                    name = o.str("camera_name").orEmpty(),
                    deviceId = o.str("device_id").orEmpty(),
                    canBroadcast = o.bool("can_broadcast") ?: true,
                )
            }
            require(users.isNotEmpty()) { "the data file needs at least one user" }
            return ServerData(settings, publish, users, places, cameras, phoneCameras)
        }
    }
}

// ---- JSON helpers -------------------------------------------------------------------------------

fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject

fun JsonObject.objects(key: String): List<JsonObject> =
    (this[key] as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()

/** A string value; null for a missing key, JSON null or a non-string. */
fun JsonObject.str(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

fun JsonObject.long(key: String): Long? =
    (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull

fun JsonObject.bool(key: String): Boolean? =
    (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull

fun JsonObject.requireLong(key: String): Long =
    long(key) ?: throw IllegalArgumentException("missing number '$key' in $this")

fun jsonOf(value: String?): JsonElement = if (value == null) JsonNull else JsonPrimitive(value)

/** Parses a request body as a JSON object; null for an empty or non-object body. */
fun parseObject(text: String): JsonObject? =
    if (text.isBlank()) null else runCatching { Json.parseToJsonElement(text) as? JsonObject }.getOrNull()
