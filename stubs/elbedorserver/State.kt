// Stand-in for the Elbedor server (not part of the app): what the server keeps in memory while it
// runs - login codes, tokens, tickets, phone cameras, publish sessions, ingest figures, routers.
package elbedorserver

import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Figures of one camera's RTMP ingest, updated by the ingest threads. */
class IngestStats(val cameraId: Long) {
    @Volatile var connections: Int = 0
    @Volatile var publishing: Boolean = false
    @Volatile var streamKey: String? = null
    @Volatile var publishStartedAtMillis: Long = 0
    @Volatile var lastDataAtMillis: Long = 0
    val bytes = AtomicLong()
    val audioMessages = AtomicLong()
    val videoMessages = AtomicLong()
    val videoKeyFrames = AtomicLong()
    val dataMessages = AtomicLong()
    @Volatile var metadata: Map<String, Any?> = emptyMap()

    override fun toString(): String =
        "IngestStats(camera=$cameraId, publishing=$publishing, bytes=${bytes.get()}, audio=${audioMessages.get()}, " +
            "video=${videoMessages.get()}, keyFrames=${videoKeyFrames.get()}, metadata=$metadata)"
}

class PhoneCameraRecord(
    val cameraId: Long,
    var placeId: Long,
    val userId: Long,
    var name: String,
    val deviceId: String,
    var canBroadcast: Boolean,
)

class PublishSessionRecord(
    val key: String,
    val cameraId: Long,
    val placeId: Long,
    val userId: Long,
    val deviceId: String,
    val createdAtMillis: Long,
) {
    @Volatile var stopped: Boolean = false
    @Volatile var publishing: Boolean = false
}

/** One camera as the API shows it (a camera of the data file or a phone camera). */
class CameraView(
    val id: Long,
    val placeId: Long,
    val name: String,
    val isOnline: Boolean?,
    val thumbnail: String?,
    val hasLive: Boolean,
    val phone: PhoneCameraRecord?,
)

private class LoginCodeRecord(val code: String, val userId: Long, val expiresAtMillis: Long) {
    var used = false
}

private class AuthSessionRecord(val id: String, val userId: Long) {
    var refresh: String = ""
    var refreshExpiresAtMillis: Long = 0
    var revoked = false
}

private class AccessRecord(val sessionId: String, val userId: Long, val expiresAtSeconds: Long) {
    var revoked = false
}

private class TicketRecord(val userId: Long, val expiresAtMillis: Long) {
    var used = false
}

class ServerState(val data: ServerData, private val clock: () -> Long = System::currentTimeMillis) {
    private val lock = Any()
    private val random = SecureRandom()
    private val secret = ByteArray(32).also { random.nextBytes(it) }
    val startedAtMillis: Long = clock()

    /** Milliseconds since the epoch by the server's clock. */
    fun now(): Long = clock()

    /** Overrides of the access token lifetime (tests); null = the data file's value. */
    @Volatile var accessTtlOverrideSeconds: Long? = null

    private val loginCodes = HashMap<String, LoginCodeRecord>()
    private val sessions = HashMap<String, AuthSessionRecord>()
    private val sessionsByRefresh = HashMap<String, AuthSessionRecord>()
    private val retiredRefresh = HashSet<String>()
    private val accessTokens = HashMap<String, AccessRecord>()
    private val tickets = HashMap<String, TicketRecord>()
    private val pings = HashMap<Long, MutableList<Long>>()
    private val phoneCameras = data.phoneCameras.map {
        PhoneCameraRecord(it.cameraId, it.placeId, it.userId, it.name, it.deviceId, it.canBroadcast)
    }.toMutableList()
    private val publishSessions = LinkedHashMap<String, PublishSessionRecord>()
    private val onlineOverrides = HashMap<Long, Boolean?>()
    private val liveModes = HashMap<Long, LiveMode>()
    private val frozenAt = HashMap<Long, Long>()
    private val ingest = HashMap<Long, IngestStats>()
    private val placeRouters = ArrayList<JsonObject>()
    private val tunnels = HashMap<Long, JsonObject>()
    private var nextCameraId = (data.cameras.map { it.id } + data.phoneCameras.map { it.cameraId }).maxOrNull()?.plus(1) ?: 1
    private var nextPlaceRouterId = 1L
    private var nextTunnelId = 1L

    /** Called when a publish session ends, so the ingest can drop its connection. */
    @Volatile var onPublishSessionEnded: (PublishSessionRecord) -> Unit = {}

    init {
        data.cameras.forEach { liveModes[it.id] = it.liveMode }
    }

    // ---- users and places ---------------------------------------------------------------------

    fun user(id: Long): UserData? = data.users.firstOrNull { it.id == id }

    fun placesOf(user: UserData): List<PlaceData> =
        user.placeIds.mapNotNull { id -> data.places.firstOrNull { it.id == id } }

    fun placeOf(user: UserData, placeId: Long): PlaceData? =
        if (placeId in user.placeIds) data.places.firstOrNull { it.id == placeId } else null

    fun camerasOf(placeId: Long): List<CameraView> = synchronized(lock) {
        val now = clock()
        val fixed = data.cameras.filter { it.placeId == placeId }.map { c ->
            val online = if (onlineOverrides.containsKey(c.id)) onlineOverrides[c.id] else c.online
            CameraView(
                id = c.id,
                placeId = c.placeId,
                name = c.name,
                isOnline = online,
                thumbnail = thumbnailFor(c.id, c.thumbnail, if (online == true) now else startedAtMillis),
                hasLive = c.live,
                phone = null,
            )
        }
        val phones = phoneCameras.filter { it.placeId == placeId }.map { p ->
            val stats = ingest[p.cameraId]
            val flowing = isFlowing(stats, now)
            val online = if (onlineOverrides.containsKey(p.cameraId)) onlineOverrides[p.cameraId] else flowing
            val lastData = stats?.lastDataAtMillis ?: 0
            CameraView(
                id = p.cameraId,
                placeId = p.placeId,
                name = p.name,
                isOnline = online,
                thumbnail = if (lastData > 0) thumbnailFor(p.cameraId, null, lastData) else null,
                hasLive = true,
                phone = p,
            )
        }
        fixed + phones
    }

    fun camera(placeId: Long, cameraId: Long): CameraView? = camerasOf(placeId).firstOrNull { it.id == cameraId }

    /** The camera with [cameraId] if one of [user]'s places has it. */
    fun cameraOfUser(user: UserData, cameraId: Long): CameraView? =
        placesOf(user).firstNotNullOfOrNull { place -> camera(place.id, cameraId) }

    private fun isFlowing(stats: IngestStats?, now: Long): Boolean =
        stats != null && stats.publishing && now - stats.lastDataAtMillis <= data.settings.onlineWindowSeconds * 1000

    /** A media path that changes with each new still (Coil caches by URL). */
    private fun thumbnailFor(cameraId: Long, configured: String?, atMillis: Long): String {
        val base = configured ?: "/media/cameras/$cameraId.png"
        val period = data.settings.thumbnailPeriodSeconds.coerceAtLeast(1) * 1000
        val still = (atMillis - startedAtMillis).coerceAtLeast(0) / period
        return base + (if ('?' in base) "&" else "?") + "v=$still"
    }

    fun setOnline(cameraId: Long, online: Boolean?) = synchronized(lock) { onlineOverrides[cameraId] = online }

    fun clearOnline(cameraId: Long) = synchronized(lock) { onlineOverrides.remove(cameraId) }

    fun liveMode(cameraId: Long): LiveMode = synchronized(lock) { liveModes[cameraId] ?: LiveMode.NORMAL }

    fun setLiveMode(cameraId: Long, mode: LiveMode) = synchronized(lock) {
        val before = liveModes[cameraId] ?: LiveMode.NORMAL
        if (mode == LiveMode.FROZEN && before != LiveMode.FROZEN) frozenAt[cameraId] = clock()
        if (mode != LiveMode.FROZEN) frozenAt.remove(cameraId)
        liveModes[cameraId] = mode
    }

    /** The wall-clock time at which a camera's playlist stopped (FROZEN), or null. */
    fun frozenAt(cameraId: Long): Long? = synchronized(lock) {
        if ((liveModes[cameraId] ?: LiveMode.NORMAL) == LiveMode.FROZEN) frozenAt.getOrPut(cameraId) { clock() } else null
    }

    // ---- login codes ---------------------------------------------------------------------------

    /** A fresh single-use 8-digit code for [userId] (default: the data file's first user). */
    fun issueLoginCode(userId: Long = data.users.first().id): String = synchronized(lock) {
        require(user(userId) != null) { "no user $userId" }
        val now = clock()
        loginCodes.values.removeIf { it.expiresAtMillis < now - 3600_000 }
        var code: String
        do {
            code = (random.nextInt(100_000_000)).toString().padStart(8, '0')
        } while (loginCodes.containsKey(code))
        loginCodes[code] = LoginCodeRecord(code, userId, now + data.settings.loginCodeTtlSeconds * 1000)
        code
    }

    /** The user of an issued, unused, live code (the code is used up), or null. */
    fun redeemLoginCode(code: String): UserData? = synchronized(lock) {
        val record = loginCodes[code] ?: return null
        if (record.used || record.expiresAtMillis < clock()) return null
        record.used = true
        user(record.userId)
    }

    // ---- tokens --------------------------------------------------------------------------------

    class Tokens(val access: String, val refresh: String)

    fun signIn(user: UserData): Tokens = synchronized(lock) {
        val session = AuthSessionRecord(randomToken(12), user.id)
        sessions[session.id] = session
        Tokens(newAccess(session), rotateRefresh(session))
    }

    /** New tokens for a live refresh token (which is retired), or null. */
    fun refresh(refresh: String): Tokens? = synchronized(lock) {
        val session = sessionsByRefresh[refresh] ?: return null
        if (session.revoked || session.refreshExpiresAtMillis < clock()) return null
        Tokens(newAccess(session), rotateRefresh(session))
    }

    /** Revokes the session of [refresh] and every access token issued in it. */
    fun logout(refresh: String): Boolean = synchronized(lock) {
        val session = sessionsByRefresh[refresh] ?: return false
        revoke(session)
        true
    }

    private fun revoke(session: AuthSessionRecord) {
        session.revoked = true
        sessionsByRefresh.remove(session.refresh)
        retiredRefresh.add(session.refresh)
        accessTokens.values.filter { it.sessionId == session.id }.forEach { it.revoked = true }
    }

    /** The user of a valid (signed, unexpired, unrevoked) access token, or null. */
    fun userForAccess(token: String?): UserData? {
        if (token.isNullOrBlank()) return null
        val parts = token.split('.')
        if (parts.size != 3) return null
        val expected = b64url(hmac("${parts[0]}.${parts[1]}".toByteArray()))
        if (expected != parts[2]) return null
        val payload = runCatching {
            Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(parts[1]), Charsets.UTF_8)) as JsonObject
        }.getOrNull() ?: return null
        val jti = payload.str("jti") ?: return null
        synchronized(lock) {
            val record = accessTokens[jti] ?: return null
            if (record.revoked || record.expiresAtSeconds <= clock() / 1000) return null
            if (sessions[record.sessionId]?.revoked != false) return null
            return user(record.userId)
        }
    }

    /** Makes every access token issued so far expired (tests: the next call gets 401). */
    fun expireAccessTokens() = synchronized(lock) { accessTokens.values.forEach { it.revoked = true } }

    /** Revokes every session (tests: refresh then answers 401 too). */
    fun revokeAllSessions() = synchronized(lock) { sessions.values.toList().forEach { revoke(it) } }

    private fun newAccess(session: AuthSessionRecord): String {
        val now = clock() / 1000
        val ttl = accessTtlOverrideSeconds ?: data.settings.accessTtlSeconds
        val jti = randomToken(12)
        accessTokens[jti] = AccessRecord(session.id, session.userId, now + ttl)
        val header = buildJsonObject { put("alg", "HS256"); put("typ", "JWT") }
        val payload = buildJsonObject {
            put("token_type", "access")
            put("sub", session.userId.toString())
            put("user_id", session.userId)
            put("jti", jti)
            put("iat", now)
            put("exp", now + ttl)
        }
        val signingInput = b64url(header.toString().toByteArray()) + "." + b64url(payload.toString().toByteArray())
        return signingInput + "." + b64url(hmac(signingInput.toByteArray()))
    }

    private fun rotateRefresh(session: AuthSessionRecord): String {
        if (session.refresh.isNotEmpty()) {
            sessionsByRefresh.remove(session.refresh)
            retiredRefresh.add(session.refresh)
        }
        val refresh = randomToken(32)
        session.refresh = refresh
        session.refreshExpiresAtMillis = clock() + data.settings.refreshTtlSeconds * 1000
        sessionsByRefresh[refresh] = session
        return refresh
    }

    private fun hmac(bytes: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(secret, "HmacSHA256")); doFinal(bytes) }

    fun randomToken(bytes: Int): String = ByteArray(bytes).also { random.nextBytes(it) }.let(::b64url)

    // ---- pings and tickets ---------------------------------------------------------------------

    fun recordPing(user: UserData) = synchronized(lock) { pings.getOrPut(user.id) { ArrayList() }.add(clock()) }

    /** Times (epoch ms) of the pings of [userId]. */
    fun pings(userId: Long): List<Long> = synchronized(lock) { pings[userId]?.toList().orEmpty() }

    fun issueTicket(user: UserData): String = synchronized(lock) {
        val ticket = randomToken(24)
        tickets[ticket] = TicketRecord(user.id, clock() + data.settings.wsTicketTtlSeconds * 1000)
        ticket
    }

    /** The user of a live, unused ticket (used up now), or null. */
    fun redeemTicket(ticket: String?): UserData? = synchronized(lock) {
        val record = ticket?.let { tickets[it] } ?: return null
        if (record.used || record.expiresAtMillis < clock()) return null
        record.used = true
        user(record.userId)
    }

    // ---- phone cameras -------------------------------------------------------------------------

    fun phoneCameraOfDevice(deviceId: String): PhoneCameraRecord? = synchronized(lock) {
        phoneCameras.lastOrNull { it.deviceId == deviceId }
    }

    fun phoneCamera(cameraId: Long): PhoneCameraRecord? = synchronized(lock) {
        phoneCameras.firstOrNull { it.cameraId == cameraId }
    }

    fun phoneCameras(): List<PhoneCameraRecord> = synchronized(lock) { phoneCameras.toList() }

    /** Creates the device's camera, or renames/moves the one this user already has on it. */
    fun createPhoneCamera(user: UserData, placeId: Long, name: String, deviceId: String): Pair<PhoneCameraRecord, Boolean> =
        synchronized(lock) {
            val existing = phoneCameras.lastOrNull { it.deviceId == deviceId && it.userId == user.id }
            if (existing != null) {
                existing.placeId = placeId
                existing.name = name
                return existing to false
            }
            val record = PhoneCameraRecord(nextCameraId++, placeId, user.id, name, deviceId, canBroadcast = true)
            phoneCameras.add(record)
            record to true
        }

    // ---- publish sessions ----------------------------------------------------------------------

    fun startPublishSession(user: UserData, camera: PhoneCameraRecord, deviceId: String): PublishSessionRecord {
        val ended = ArrayList<PublishSessionRecord>()
        val record = synchronized(lock) {
            publishSessions.values.filter { it.cameraId == camera.cameraId && !it.stopped }.forEach {
                it.stopped = true
                ended.add(it)
            }
            val record = PublishSessionRecord(randomToken(18), camera.cameraId, camera.placeId, user.id, deviceId, clock())
            publishSessions[record.key] = record
            record
        }
        ended.forEach { onPublishSessionEnded(it) }
        return record
    }

    /** Ends the camera's open publish sessions; returns how many. */
    fun stopPublishSessions(cameraId: Long): Int {
        val ended = synchronized(lock) {
            publishSessions.values.filter { it.cameraId == cameraId && !it.stopped }.onEach { it.stopped = true }
        }
        ended.forEach { onPublishSessionEnded(it) }
        return ended.size
    }

    /** The session a publish with [key] may use: open and, unless already publishing, not too old. */
    fun publishSessionForKey(key: String): PublishSessionRecord? = synchronized(lock) {
        val record = publishSessions[key] ?: return null
        if (record.stopped) return null
        if (clock() - record.createdAtMillis > data.settings.publishKeyTtlSeconds * 1000) return null
        record
    }

    fun publishSessions(): List<PublishSessionRecord> = synchronized(lock) { publishSessions.values.toList() }

    fun ingestStats(cameraId: Long): IngestStats = synchronized(lock) { ingest.getOrPut(cameraId) { IngestStats(cameraId) } }

    fun ingestStatsOrNull(cameraId: Long): IngestStats? = synchronized(lock) { ingest[cameraId] }

    // ---- router setup --------------------------------------------------------------------------

    /** Records a tunnel set up by the router-setup socket; returns its id. */
    fun registerTunnel(user: UserData, info: JsonObject): Long = synchronized(lock) {
        val id = nextTunnelId++
        tunnels[id] = buildJsonObject {
            put("id", id)
            put("user_id", user.id)
            info.forEach { (k, v) -> put(k, v) }
        }
        id
    }

    fun tunnel(id: Long): JsonObject? = synchronized(lock) { tunnels[id] }

    fun tunnels(): List<JsonObject> = synchronized(lock) { tunnels.values.toList() }

    fun addPlaceRouter(user: UserData, binding: JsonObject): Long = synchronized(lock) {
        val id = nextPlaceRouterId++
        placeRouters.add(buildJsonObject {
            put("id", id)
            put("user_id", user.id)
            binding.forEach { (k, v) -> put(k, v) }
        })
        id
    }

    fun placeRouters(): List<JsonObject> = synchronized(lock) { placeRouters.toList() }

    companion object {
        fun b64url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }
}
