/*
 * Runs router setup as a coroutine job and reports its progress through one `StateFlow`. `start`
 * lists the LAN interfaces, probes them for live hosts, gets an access token and a socket ticket,
 * opens the socket and relays frames into state until a `done` or `error` frame arrives. Each run
 * is tagged with a generation number, and every write is checked against that number and the
 * `RUNNING` phase, so a cancelled or superseded run cannot change state. After `DONE`, `bind` runs
 * in its own job, and its outcome only lands if the same result object is still current. A
 * collector started in `init` saves the pending slice of the state whenever it changes.
 */
package ai.elbedor.shared.routersetup

import ai.elbedor.shared.api.ApiException
import ai.elbedor.shared.api.userFacingMessage
import ai.elbedor.shared.config.hostOnly
import ai.elbedor.shared.config.validHttpUrl
import io.ktor.http.URLBuilder
import io.ktor.http.URLProtocol
import io.ktor.http.encodedPath
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.io.encoding.Base64
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import kotlinx.serialization.json.addJsonObject

/**
 * Drives the in-app router setup over the Elbedor WebSocket.
 *
 * The runner opens a ticket-bound socket, sends the router credentials and
 * interface addresses,
 * then loops: server frames become [SetupState]; `http_request` frames are
 * executed against the router's LAN and `http_response` frames are sent back.
 * The router password goes only into the start frame and is not kept in state.
 */
class SetupRunner(
    private val network: LanNetwork,
    private val sockets: SetupSocketConnector,
    private val scope: CoroutineScope,
    private val accessToken: suspend (forceRefresh: Boolean) -> String?,
    private val wsTicket: suspend (accessToken: String) -> String?,
    private val apiBaseUrl: () -> String,
    private val bindRouter: suspend (RouterBinding) -> Unit,
    private val onSessionExpired: () -> Unit,
    private val pendingStore: PendingSetupStore,
    initialPending: SetupState?,
    private val receiveIdleTimeout: Duration? = RECEIVE_IDLE_TIMEOUT,
) {
    /**
     * Read-only view of `mutableState`; it is assigned in `init`.
     */
    val state: StateFlow<SetupState>
    /**
     * A restored pending state resumes where it left off; without one, setup starts from a blank
     * state.
     */
    private val mutableState = MutableStateFlow(initialPending ?: SetupState())
    /** Incremented on every start, cancel and reset to drop a stale run's updates. */
    private val generation = MutableStateFlow(0L)
    @Volatile private var job: Job? = null
    /**
     * Only `reset` cancels this job; `cancel` leaves a bind in progress running.
     */
    @Volatile private var bindJob: Job? = null


    init {
        state = mutableState.asStateFlow()

        // Persists every change of the pending part of the state after the initial one.
        val initial = mutableState.value.pending()
        // `collectLatest` cancels a save that is still retrying when a newer pending value
        // arrives, so the newest value wins.
        scope.launch {
            mutableState
                .map { it.pending() }
                .dropWhile { it == initial }
                .distinctUntilChanged()
                .collectLatest { updated -> savePending(updated) }
        }
    }

    /**
     * The start only takes effect when `canStart` allows it; otherwise the call does nothing.
     */
    fun start(login: String, password: String) {
        // The flag is written inside the `update` lambda. `update` may rerun the lambda under
        // contention, so the flag reflects the attempt that was stored.
        var started = false
        mutableState.update { current ->
            started = canStart(current)
            // Starting replaces the whole state, so log lines, result and bind fields from an
            // earlier run are cleared.
            if (started) SetupState(phase = SetupPhase.RUNNING) else current
        }
        if (!started) return

        // A new generation makes `isRunning` false for any older coroutine, so its `update` calls
        // become no-ops.
        val run = generation.updateAndGet { it + 1 }
        job = scope.launch { execute(run, login, password) }
    }

    /**
     * The generation is bumped before the job is cancelled, so a run between two suspension points
     * can no longer write. Only `RUNNING` falls back to `IDLE`, and the log lines are kept; `DONE`
     * and `FAILED` states are left unchanged.
     */
    fun cancel() {
        generation.update { it + 1 }
        job?.cancel()
        job = null
        mutableState.update { state ->
            if (state.phase == SetupPhase.RUNNING) {
                state.copy(phase = SetupPhase.IDLE)
            } else {
                state
            }
        }
    }

    /**
     * Binding requires phase `DONE`, a non-null result and `bindPhase.canBind()`. The result is
     * captured inside the same atomic update that sets `BINDING`.
     */
    fun bind(placeId: Long) {
        var target: SetupResult? = null
        mutableState.update { state ->
            target = state.result?.takeIf { state.phase == SetupPhase.DONE && state.bindPhase.canBind() }
            if (target == null) {
                state
            } else {
                // Clears the error and rejection flag left by a previous failed attempt.
                state.copy(bindPhase = BindPhase.BINDING, bindError = null, bindPlaceId = placeId, bindRejected = false)
            }
        }
        val result = target ?: return
        bindJob = scope.launch {
            try {
                // The router binding is built from the captured result, not from whatever state is
                // current when the call returns.
                bindRouter(result.binding(placeId))
                updateBinding(result) { it.copy(bindPhase = BindPhase.BOUND) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                val message = error.userFacingMessage()
                // A rejection counts as final only for a backend 4xx status other than 401, 408 or
                // 429.
                val rejected = isFinalRejection(error)
                updateBinding(result) {
                    it.copy(bindPhase = BindPhase.FAILED, bindError = message, bindRejected = rejected)
                }
            }
        }
    }

    fun startOver() {
        // Only a state that reports `canStartOver` is cleared.
        mutableState.update { state -> if (state.canStartOver) SetupState() else state }
    }

    /**
     * Makes up to `SAVE_ATTEMPTS` tries with a growing delay: a failure on attempt 0 waits 2 s, a
     * failure on attempt 1 waits 4 s, and a failure on attempt 2 gives up silently with no further
     * delay.
     */
    private suspend fun savePending(pending: SetupState?) {
        repeat(SAVE_ATTEMPTS) { attempt ->
            try {
                pendingStore.save(pending)
                // This non-local return leaves `savePending` on the first successful save.
                return
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                if (attempt + 1 < SAVE_ATTEMPTS) delay(SAVE_RETRY_STEP * (attempt + 1))
            }
        }
    }

    /**
     * Unlike `cancel`, this also stops a bind in progress and clears the state whatever its phase.
     */
    internal fun reset() {
        generation.update { it + 1 }
        job?.cancel()
        job = null
        bindJob?.cancel()
        bindJob = null
        mutableState.value = SetupState()
    }

    /**
     * A failure to list interfaces is tolerated as an empty list, so the run still reaches the
     * server, which can report the problem.
     */
    private suspend fun execute(run: Long, login: String, password: String) {
        val all = try {
            network.interfaces()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            emptyList()
        }
        val candidates = LanDiscovery.probeTargets(all)
        log(run, SetupLogLevel.INFO, "Сканирую локальную сеть", "адресов-кандидатов: ${candidates.size}")

        val liveHosts = LanDiscovery.prescan(candidates, network)
        // Stops a run cancelled during the prescan before it asks for a token.
        currentCoroutineContext().ensureActive()
        log(run, SetupLogLevel.INFO, "Живых адресов найдено: ${liveHosts.size}")

        session(run, login, password, all, liveHosts)
    }

    /**
     * Tries the cached token first. Only an authorization rejection leads to a forced refresh. A
     * null refresh expires the session. A refreshed token equal to the first one fails the run,
     * since retrying would be rejected again. A second rejection expires the session.
     */
    private suspend fun session(
        run: Long,
        login: String,
        password: String,
        all: List<LanInterface>,
        liveHosts: List<String>,
    ) {
        val first = accessToken(false)
        if (connectAndRun(run, first, login, password, all, liveHosts)) return

        val refreshed = accessToken(true)
        if (refreshed == null) {
            expire(run)
            return
        }
        if (refreshed == first) {
            fail(run, REFRESH_FAILED_MESSAGE)
            return
        }

        if (!connectAndRun(run, refreshed, login, password, all, liveHosts)) expire(run)
    }

    /**
     * Returns `true` once the run has an outcome, whether success, a recorded failure or a stopped
     * loop. Returns `false` only when the server rejected the credentials, which tells `session`
     * to refresh the token.
     */
    private suspend fun connectAndRun(
        run: Long,
        token: String?,
        login: String,
        password: String,
        all: List<LanInterface>,
        liveHosts: List<String>,
    ): Boolean {
        if (token == null) {
            fail(run, NO_SESSION_MESSAGE)
            return true
        }
        val ticket = try {
            wsTicket(token)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // A backend 401 on the ticket request means the token was refused, so the caller
            // retries with a refreshed one.
            if (isRejectedAccess(error)) return false
            fail(run, ticketFailureMessage(error))
            return true
        }

        // A null ticket and an invalid API base URL both end the run with the no-session message.
        val url = ticket?.let { socketUrl(apiBaseUrl(), it) }
        if (url == null) {
            fail(run, NO_SESSION_MESSAGE)
            return true
        }

        currentCoroutineContext().ensureActive()
        val socket = try {
            sockets.connect(url)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (isUnauthorized(error)) return false
            fail(run, socketFailureMessage(error))
            return true
        }
        // Once any frame has arrived, an unauthorized close is treated as an ordinary failure and
        // no token refresh is tried.
        var received = false
        try {
            socket.send(startFrame(login, password, LanDiscovery.localInterfaces(all), liveHosts).toString())
            // One cookie jar serves the whole session, so router cookies
            // carry over between requests.
            receiveLoop(run, socket, all, LanCookieJar()) {
                received = true
            }
            // The method also reaches this point when the loop ends because the run stopped being
            // current.
            return true
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (!received && isUnauthorized(error)) return false
            fail(run, socketFailureMessage(error))
            return true
        } finally {
            // The socket is closed on every path, including cancellation.
            socket.close()
        }
    }

    private fun expire(run: Long) {
        // The guard keeps `onSessionExpired` from firing for a stale or cancelled run; `fail`
        // alone would only skip the state change.
        if (!isRunning(run)) return
        fail(run, SESSION_EXPIRED_MESSAGE)
        onSessionExpired()
    }

    private suspend fun receiveLoop(
        run: Long,
        socket: SetupSocket,
        all: List<LanInterface>,
        cookies: LanCookieJar,
        onFrame: () -> Unit,
    ) {
        // Checked before each receive, so `cancel` or a newer `start` ends the loop after the
        // current frame.
        while (isRunning(run)) {
            // If no frame arrives within the idle timeout (90 s by default), a `TIMEOUT` socket
            // exception is thrown and `connectAndRun` turns it into a message. A null timeout
            // waits indefinitely.
            val text = receiveIdleTimeout?.let { duration ->
                withTimeoutOrNull(duration) { socket.receive() }
                    ?: throw SetupSocketException(SetupSocketException.Reason.TIMEOUT, message = "нет кадров сервера")
            } ?: socket.receive()
            // Called before parsing, so even a malformed frame counts as received.
            onFrame()
            // Input that is not a JSON object is skipped.
            val frame = parseFrame(text) ?: continue
            // Frame types not listed here are ignored. A progress `level` is matched
            // case-insensitively to an enum name and falls back to `INFO`.
            when (frame.string("type")) {
                "progress" -> log(
                    run,
                    frame.string("level")?.let { name ->
                        SetupLogLevel.entries.firstOrNull { it.name.equals(name, ignoreCase = true) }
                    } ?: SetupLogLevel.INFO,
                    frame.string("message").orEmpty(),
                    frame.string("detail"),
                )

                "http_request" -> handleHttpRequest(frame, socket, all, cookies)
                "done" -> {
                    // A missing or non-object `result` still finishes the run, with the defaults
                    // from `resultOf`.
                    finish(run, frame["result"] as? JsonObject)
                    return
                }

                "error" -> {
                    fail(run, frame.string("message") ?: "Неизвестная ошибка настройки")
                    return
                }
            }
        }
    }

    /**
     * Runs one `http_request` against the router's LAN and sends a
     * `http_response` back. Failures go back as `http_error` with a user-safe
     * message.
     */
    private suspend fun handleHttpRequest(
        frame: JsonObject,
        socket: SetupSocket,
        all: List<LanInterface>,
        cookies: LanCookieJar,
    ) {
        // The content of any primitive is used, so a numeric id is echoed back as a string.
        val id = (frame["id"] as? JsonPrimitive)?.content.orEmpty()
        val url = frame.string("url").orEmpty()
        // A URL that `isPrivateTarget` refuses is answered with an error, and no request is made.
        if (!isPrivateTarget(url)) {
            sendQuietly(socket, httpError(id, LanRequestException.Reason.NOT_LOCAL.text))
            return
        }
        // The interface is picked from the URL's host; without a match, nothing is sent.
        val iface = LanDiscovery.interfaceFor(hostOnly(url), all)
        if (iface == null) {
            sendQuietly(socket, httpError(id, LanRequestException.Reason.NO_NETWORK.text))
            return
        }
        // Only string-valued headers are forwarded; numbers, arrays and objects are dropped.
        val headers = (frame["headers"] as? JsonObject)?.stringValues().orEmpty()
        // The method defaults to `GET`, and a missing or invalid `body_b64` becomes an empty body.
        val lanRequest = LanHttpRequest(
            method = frame.string("method") ?: "GET",
            url = url,
            headers = withCookies(headers, url, cookies),
            body = decodeBase64(frame.string("body_b64")),
        )
        val response = try {
            network.execute(lanRequest, iface, LAN_REQUEST_TIMEOUT)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            sendQuietly(socket, httpError(id, lanFailureMessage(error)))
            return
        }
        // The limit is checked after the full body is read: more than 8 × 1024 × 1024 = 8388608
        // bytes gives `TOO_LARGE`, and its cookies are not stored.
        if (response.body.size > MAX_LAN_RESPONSE_BYTES) {
            sendQuietly(socket, httpError(id, LanRequestException.Reason.TOO_LARGE.text))
            return
        }
        // Cookies are stored before the reply is sent, so the server's next request already
        // carries them.
        cookies.store(url, response.headers.filter { it.first.equals(SET_COOKIE, ignoreCase = true) }.map { it.second })
        // Unlike the error replies, a failed send here propagates and fails the run through
        // `connectAndRun`.
        socket.send(httpResponse(id, response).toString())
    }

    /** Adds the stored router cookies to an explicit Cookie header. */
    private fun withCookies(headers: Map<String, String>, url: String, cookies: LanCookieJar): Map<String, String> {
        // The header name is matched case-insensitively, so a request header `cookie: a=1` counts
        // as explicit.
        val explicit = headers.entries.firstOrNull { it.key.equals(COOKIE, ignoreCase = true) }
        // When the jar yields no header, the request headers pass through unchanged.
        val merged = cookies.header(url, explicit?.value) ?: return headers
        // Every spelling of `Cookie` is removed and one `Cookie` entry holds the merged value.
        return headers.filterKeys { !it.equals(COOKIE, ignoreCase = true) } + (COOKIE to merged)
    }

    private fun isRunning(run: Long): Boolean =
        generation.value == run && mutableState.value.phase == SetupPhase.RUNNING

    /**
     * The generation and phase are checked inside the atomic update, so a concurrent `cancel` or
     * `reset` is respected at the moment of the write.
     */
    private fun update(run: Long, transform: (SetupState) -> SetupState) {
        mutableState.update { state ->
            if (generation.value != run || state.phase != SetupPhase.RUNNING) state else transform(state)
        }
    }

    /**
     * Reference identity means a bind outcome is dropped after `startOver` even when a later run
     * produced an equal result.
     */
    private fun updateBinding(result: SetupResult, transform: (SetupState) -> SetupState) {
        mutableState.update { state ->
            if (state.result !== result || state.phase != SetupPhase.DONE) state else transform(state)
        }
    }

    /**
     * Each line's index is the current line count, so lines are numbered 0, 1, 2 in order.
     */
    private fun log(run: Long, level: SetupLogLevel, message: String, detail: String? = null) {
        update(run) { state ->
            state.copy(lines = state.lines + SetupLogLine(state.lines.size, level, message, detail))
        }
    }

    private fun finish(run: Long, payload: JsonObject?) {
        update(run) { state ->
            state.copy(
                phase = SetupPhase.DONE,
                lines = state.lines + SetupLogLine(state.lines.size, SetupLogLevel.SUCCESS, "Готово"),
                result = resultOf(payload),
            )
        }
    }

    /**
     * Records the message both as a log line and as `errorMessage`. It is a no-op once the run has
     * left `RUNNING`, so the first terminal outcome wins.
     */
    private fun fail(run: Long, message: String) {
        update(run) { state ->
            state.copy(
                phase = SetupPhase.FAILED,
                lines = state.lines + SetupLogLine(state.lines.size, SetupLogLevel.FAILURE, message),
                errorMessage = message,
            )
        }
    }

    private suspend fun sendQuietly(socket: SetupSocket, frame: JsonObject) {
        try {
            socket.send(frame.toString())
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Best effort: a failed send is ignored.
        }
    }

    companion object {
        const val CONNECTION_LOST_MESSAGE: String =
            "Обрыв связи с сервером Elbedor. Попробуйте снова."

        const val LAN_REQUEST_FAILED_MESSAGE: String = "запрос не выполнен"

        const val NO_SESSION_MESSAGE: String =
            "Нет активной сессии Elbedor. Войдите заново."

        const val REFRESH_FAILED_MESSAGE: String =
            "Не удалось обновить сессию Elbedor. Попробуйте снова."

        const val SESSION_EXPIRED_MESSAGE: String =
            "Сессия истекла. Войдите заново."

        /**
         * Compared with `SetupSocketException.closeCode`; it takes precedence over the exception's
         * reason.
         */
        const val UNAUTHORIZED_CLOSE_CODE: Int = 4001

        val LAN_REQUEST_TIMEOUT: Duration = 12.seconds
        val RECEIVE_IDLE_TIMEOUT: Duration = 90.seconds
        const val SAVE_ATTEMPTS: Int = 3
        val SAVE_RETRY_STEP: Duration = 2.seconds

        /** Path of the router-setup socket on the Elbedor API. */
        private const val SOCKET_PATH = "/ws/api/v1/router-setup/"
        private val json = Json { ignoreUnknownKeys = true }
        private const val COOKIE = "Cookie"
        private const val SET_COOKIE = "Set-Cookie"
        private const val MAX_LAN_RESPONSE_BYTES = 8 * 1024 * 1024
        /**
         * A 401 is listed here, so a bind refused with 401 stays retryable rather than final.
         */
        private val TRANSIENT_CLIENT_ERRORS = setOf(401, 408, 429)

        /**
         * `https` becomes `wss` and any other scheme becomes `ws`. User info, query and fragment
         * are removed and the path is replaced, while host and port are kept. The ticket is added
         * as an encoded query parameter.
         */
        fun socketUrl(apiBaseUrl: String, ticket: String): String? {
            val url = validHttpUrl(apiBaseUrl) ?: return null
            val socket = URLBuilder(url)
            socket.protocol = if (socket.protocol == URLProtocol.HTTPS) URLProtocol.WSS else URLProtocol.WS
            socket.encodedUser = null
            socket.encodedPassword = null
            socket.encodedPath = SOCKET_PATH
            socket.parameters.clear()
            socket.parameters.append("ticket", ticket)
            socket.fragment = ""
            return socket.buildString()
        }

        /**
         * Anything that is not a `SetupSocketException` maps to the generic connection-lost text.
         */
        fun socketFailureMessage(error: Throwable): String {
            val socketError = error as? SetupSocketException
                ?: return "Обрыв связи с сервером Elbedor. Попробуйте снова."
            if (socketError.closeCode == UNAUTHORIZED_CLOSE_CODE) {
                return SESSION_EXPIRED_MESSAGE
            }
            return when (socketError.reason) {
                SetupSocketException.Reason.REJECTED ->
                    "Сервер Elbedor отклонил подключение. Обновите приложение или попробуйте позже."
                SetupSocketException.Reason.TIMEOUT ->
                    "Сервер Elbedor не ответил. Попробуйте снова."
                SetupSocketException.Reason.NO_NETWORK ->
                    "Нет связи с сервером Elbedor. Проверьте подключение к сети."
                // Includes the close code in the message when the socket reported one.
                SetupSocketException.Reason.CLOSED -> socketError.closeCode
                    ?.let { "Обрыв связи с сервером Elbedor (код $it). Попробуйте снова." }
                    ?: "Обрыв связи с сервером Elbedor. Попробуйте снова."
                SetupSocketException.Reason.OTHER ->
                    "Обрыв связи с сервером Elbedor. Попробуйте снова."
            }
        }

        fun lanFailureMessage(error: Throwable): String =
            (error as? LanRequestException)?.reason?.text ?: LAN_REQUEST_FAILED_MESSAGE

        private fun isUnauthorized(error: Throwable): Boolean =
            (error as? SetupSocketException)?.closeCode == UNAUTHORIZED_CLOSE_CODE

        /**
         * A 401 counts as rejected access only when the backend itself produced the error.
         */
        private fun isRejectedAccess(error: Throwable): Boolean =
            error is ApiException && error.status == 401 && error.isBackendError

        /**
         * Shows the API error text, except for a 401 that did not count as rejected access, which
         * gets the generic message.
         */
        private fun ticketFailureMessage(error: Exception): String = (error as? ApiException)
            ?.takeIf { it.status != 401 }
            ?.message
            ?: CONNECTION_LOST_MESSAGE

        private fun isFinalRejection(error: Throwable): Boolean {
            val apiError = error as? ApiException ?: return false
            if (!apiError.isBackendError) return false
            return apiError.status in 400..499 && apiError.status !in TRANSIENT_CLIENT_ERRORS
        }

        private fun canStart(state: SetupState): Boolean = when (state.phase) {
            SetupPhase.RUNNING -> false
            // A finished run may be restarted only when it reports `canStartOver`.
            SetupPhase.DONE -> state.canStartOver
            SetupPhase.IDLE, SetupPhase.FAILED -> true
        }

        /**
         * A null payload yields empty strings, `false` and a null `tunnelId`. `saved_to_flash`
         * must be a JSON boolean, so the string "true" gives `false`. If any element of `notes` is
         * not a string, the whole list is dropped.
         */
        fun resultOf(payload: JsonObject?): SetupResult = SetupResult(
            interfaceName = payload.string("interface_name").orEmpty(),
            localPublicKey = payload.string("local_public_key").orEmpty(),
            savedToFlash = payload.nonString("saved_to_flash")?.booleanOrNull ?: false,
            notes = (payload?.get("notes") as? JsonArray)?.stringsOrNull().orEmpty(),
            host = payload.string("host").orEmpty(),
            routerSlug = payload.string("router_slug").orEmpty(),
            routerName = payload.string("router_name").orEmpty(),
            tunnelId = payload.nonString("tunnel_id")?.longOrNull,
        )

        /**
         * This frame is the only place the router password is written.
         */
        private fun startFrame(
            login: String,
            password: String,
            interfaces: List<LanInterface>,
            liveHosts: List<String>,
        ): JsonObject = buildJsonObject {
            put("type", "start")
            put("router_login", login)
            put("router_password", password)
            putJsonArray("interfaces") {
                interfaces.forEach { iface ->
                    addJsonObject {
                        put("ip", iface.address)
                        put("netmask", iface.netmask)
                    }
                }
            }
            putJsonArray("live_hosts") { liveHosts.forEach { add(JsonPrimitive(it)) } }
        }

        private fun httpResponse(id: String, response: LanHttpResponse): JsonObject {
            // Repeated headers are joined under the first spelling of their name.
            val headers = LinkedHashMap<String, Pair<String, String>>()
            // Names are compared in lowercase with `Locale.ROOT`. For example, `Set-Cookie: a`
            // followed by `set-cookie: b` becomes `Set-Cookie: a, b`.
            for ((name, value) in response.headers) {
                val key = name.lowercase(Locale.ROOT)
                val existing = headers[key]
                headers[key] = if (existing == null) name to value else existing.first to "${existing.second}, $value"
            }
            return buildJsonObject {
                put("type", "http_response")
                put("id", id)
                put("status", response.status)
                putJsonObject("headers") { headers.values.forEach { (name, value) -> put(name, value) } }
                put("body_b64", Base64.encode(response.body))
            }
        }

        private fun httpError(id: String, message: String): JsonObject = buildJsonObject {
            put("type", "http_error")
            put("id", id)
            put("message", message)
        }

        /**
         * A null, empty or malformed value decodes to an empty body instead of failing the
         * request.
         */
        private fun decodeBase64(value: String?): ByteArray = if (value.isNullOrEmpty()) {
            ByteArray(0)
        } else {
            try {
                Base64.decode(value)
            } catch (_: IllegalArgumentException) {
                ByteArray(0)
            }
        }

        /**
         * Only JSON strings count, so a number such as 5 under the key gives null.
         */
        private fun JsonObject?.string(key: String): String? =
            (this?.get(key) as? JsonPrimitive)?.takeIf { it.isString }?.content

        private fun JsonObject.stringValues(): Map<String, String> = keys.mapNotNull { key ->
            string(key)?.let { key to it }
        }.toMap()

        private fun JsonObject?.nonString(key: String): JsonPrimitive? =
            (this?.get(key) as? JsonPrimitive)?.takeIf { !it.isString }

        /**
         * The non-local return makes one non-string element yield null for the whole array.
         */
        private fun JsonArray.stringsOrNull(): List<String>? = map { element ->
            (element as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return null
        }

        /**
         * Malformed JSON raises a `SerializationException`, which extends
         * `IllegalArgumentException`, and the frame becomes null.
         */
        private fun parseFrame(text: String): JsonObject? = try {
            json.parseToJsonElement(text) as? JsonObject
        } catch (_: IllegalArgumentException) {
            null
        }
    }
}
