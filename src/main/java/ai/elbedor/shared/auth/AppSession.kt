/*
 * Holds the app's signed-in session as a StateFlow of SessionState and drives every change to it:
 * login by code, loading the profile and places, loading cameras and polling their live statuses,
 * logout, and switching the backend configuration. Every request goes through the AuthorizedApi in
 * `api`. Logout, session expiry and a configuration switch replace that client under sessionLock,
 * and the old one is logged out and closed in the background. Each reset raises `generation`, and
 * updateIfCurrent drops results from requests started under an older generation. Instances come
 * from `create`, which restores stored tokens; call bootstrap next so a restored session is
 * loaded. The router setup runner and the phone camera mode are wired to this session through
 * callbacks.
 */
package ai.elbedor.shared.auth

import ai.elbedor.shared.api.ElbedorApi
import ai.elbedor.shared.api.userMessage
import ai.elbedor.shared.config.AppConfig
import ai.elbedor.shared.config.ConfigRepository
import ai.elbedor.shared.live.LivePlayback
import ai.elbedor.shared.live.LiveStream
import ai.elbedor.shared.phonecamera.DeviceIdProvider
import ai.elbedor.shared.phonecamera.PendingStop
import ai.elbedor.shared.phonecamera.PhoneCameraMode
import ai.elbedor.shared.places.CameraAvailability
import ai.elbedor.shared.places.CameraLiveStatus
import ai.elbedor.shared.places.CameraStatusPolling
import ai.elbedor.shared.places.ElbedorCamera
import ai.elbedor.shared.places.cameraAvailability
import ai.elbedor.shared.routersetup.LanNetwork
import ai.elbedor.shared.routersetup.PendingSetupStore
import ai.elbedor.shared.routersetup.SetupRunner
import ai.elbedor.shared.routersetup.SetupSocketConnector
import ai.elbedor.shared.routersetup.SetupState
import ai.elbedor.shared.storage.SecureStore
import ai.elbedor.shared.storage.SettingsStore
import java.security.SecureRandom
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.nanoseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock

/**
 * Состояние сессии: вход, места и камеры, выход, live-показ и
 * пересоздание авторизованного клиента при смене конфигурации.
 */
class AppSession private constructor(
    private val config: ConfigRepository,
    private val secureStore: SecureStore,
    private val scope: CoroutineScope,
    private val createApi: (AppConfig) -> ElbedorApi,
    storedTokens: AuthTokens?,
    private val pendingSetup: PendingSetupStore,
    restoredSetup: SetupState?,
    lanNetwork: LanNetwork,
    setupSockets: SetupSocketConnector,
    private val elapsed: () -> Duration,
    settings: SettingsStore,
    deviceIds: DeviceIdProvider,
    audioEnabled: Boolean,
    phoneCameraStopTimeout: Duration,
    routerSetupIdleTimeout: Duration,
    phoneCameraLog: (String) -> Unit,
    private val browserLogin: BrowserLogin,
) {
    /** Сохранённые токены означают, что сессия сначала загружается, а не сразу выходит. */
    private val initialPhase = if (storedTokens != null) SessionPhase.LOADING else SessionPhase.LOGGED_OUT

    /**
     * Only this class writes the state; callers observe it through the read-only `state`.
     */
    private val mutableState = MutableStateFlow(SessionState(phase = initialPhase))
    val state = mutableState.asStateFlow()

    /** Код входа из дип-линка, ожидающий экрана входа. */
    private val mutablePendingLoginCode = MutableStateFlow<String?>(null)
    /**
     * Cleared by logout, by reload once the phase is READY, and by takePendingLoginCode when it
     * hands the code out.
     */
    val pendingLoginCode: StateFlow<String?> = mutablePendingLoginCode.asStateFlow()

    /**
     * The callbacks read `api` and the config when they run, so they always use the client that is
     * current at that moment. After a router is bound, places are reloaded in the background, and
     * session expiry is handed to expireSession.
     */
    val routerSetup = SetupRunner(
        network = lanNetwork,
        sockets = setupSockets,
        scope = scope,
        accessToken = ::freshAccessToken,
        wsTicket = { token -> api.wsTicket(token) },
        apiBaseUrl = { config.config.value.apiBaseUrl },
        bindRouter = { binding ->
            api.bindRouter(binding)
            scope.launch { reload() }
        },
        onSessionExpired = { scope.launch { expireSession(this@AppSession) } },
        pendingStore = pendingSetup,
        initialPending = restoredSetup,
        receiveIdleTimeout = routerSetupIdleTimeout,
    )

    /**
     * The phone camera is given `api` through a lambda rather than a fixed client, so a client
     * swap reaches it. It counts as signed in while the phase is LOADING or READY.
     */
    val phoneCamera = PhoneCameraMode(
        scope = scope,
        api = { api },
        isSignedIn = { mutableState.value.phase.hasSession() },
        deviceIds = deviceIds,
        settings = settings,
        audioEnabled = audioEnabled,
        stopTimeout = phoneCameraStopTimeout,
        log = phoneCameraLog,
    )

    /** Текущий авторизованный клиент; заменяется целиком при выходе и смене конфигурации. */
    @Volatile
    private var api: AuthorizedApi = newAuthorizedApi(config.config.value, storedTokens)

    /** Сериализует [applyConfiguration]. */
    private val configurationLock = Mutex()

    /** Защищает замену [api], сохранение токенов и сброс сессии. */
    private val sessionLock = Mutex()

    /** Поколение сессии: результаты запросов, начатых в прежнем поколении, отбрасываются. */
    private val generation = MutableStateFlow(0L)
    /**
     * Maps each place ID to its newest camera request ID; only that request may write the place's
     * camera state.
     */
    private val cameraRequests = MutableStateFlow<Map<Long, Long>>(emptyMap())
    /**
     * Source of camera request IDs, shared by all places.
     */
    private val cameraRequestCounter = MutableStateFlow(0L)
    /**
     * One sequence shared by camera reloads, status polls and playback confirmations, so their
     * results carry comparable numbers.
     */
    private val statusRequestCounter = MutableStateFlow(0L)

    /** Момент (по [elapsed]) последнего запроса статусов камер для каждого места. */
    private val statusFetchedAt = MutableStateFlow<Map<Long, Duration>>(emptyMap())

    /**
     * Only a session restored from stored tokens starts in LOADING; any other phase leaves
     * bootstrap with nothing to do.
     */
    suspend fun bootstrap() {
        if (mutableState.value.phase == SessionPhase.LOADING) reload()
    }

    /** Вход по коду; повторный вызов во время входа игнорируется. */
    suspend fun login(code: String) {
        // The check and the phase change happen in one atomic update, so two concurrent calls
        // cannot both move past the guard.
        val previous = mutableState.getAndUpdate { s ->
            if (s.phase == SessionPhase.LOGGING_IN) s else s.copy(phase = SessionPhase.LOGGING_IN, errorMessage = null)
        }
        if (previous.phase == SessionPhase.LOGGING_IN) return
        val api = this.api
        // The client and generation are captured before the network call; the response is accepted
        // only if neither has changed meanwhile.
        val started = generation.value

        // Returns to LOGGED_OUT only if this login is still the one in progress. A logout or
        // config switch during the request already reset the state, and that reset must not be
        // overwritten.
        fun finishLogin(message: String?) {
            mutableState.update { s ->
                if (generation.value == started && s.phase == SessionPhase.LOGGING_IN) {
                    s.copy(phase = SessionPhase.LOGGED_OUT, errorMessage = message)
                } else {
                    s
                }
            }
        }

        val response = try {
            api.login(LoginCode.digits(code))
        } catch (e: CancellationException) {
            finishLogin(null)
            throw e
        } catch (e: Exception) {
            finishLogin(e.userMessage())
            return
        }
        // NonCancellable lets the lock, signIn, token storage and state change finish together
        // even if the caller is cancelled at this point.
        val accepted = withContext(NonCancellable) {
            sessionLock.withLock {
                // A new generation or a different client means a logout or config switch happened
                // during the request.
                if (generation.value != started || this@AppSession.api !== api) {
                    false
                } else {
                    api.signIn(response.tokens)
                    storeSession(response.tokens)
                    mutableState.update { s -> s.copy(phase = SessionPhase.LOADING, user = response.user) }
                    // The browser-login state is cleared once a login has been accepted.
                    browserLogin.clear()
                    true
                }
            }
        }
        // The rejected tokens are revoked against the backend of the client that issued them, not
        // the current one.
        if (!accepted) {
            // Сессия сменилась во время входа: выданные токены отзываются.
            revokeInBackground(api.api.config, response.tokens)
            return
        }
        reload()
    }

    /** Параллельно загружает пользователя и места; ошибка сохраняется в состоянии. */
    suspend fun reload() {
        // A stale error is cleared first, so the UI shows only the outcome of this reload.
        mutableState.update { s -> s.copy(errorMessage = null) }
        pingApp()
        val api = this.api
        val started = generation.value
        try {
            // coroutineScope runs both requests in parallel. If either fails, the other is
            // cancelled and the exception reaches the catch below.
            coroutineScope {
                val userDeferred = async { api.profile() }
                val placesDeferred = async { api.places() }
                val user = userDeferred.await()
                val places = placesDeferred.await()
                // The profile and places are written together and only when both succeed; the
                // phase becomes READY.
                updateIfCurrent(started) { state ->
                    state.copy(phase = SessionPhase.READY, user = user, places = places)
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Example: a restored session with no user yet stays in LOADING with the error, while
            // a session that already has a user goes back to READY and keeps its old data.
            updateIfCurrent(started) { state ->
                state.copy(phase = if (state.user != null) SessionPhase.READY else state.phase, errorMessage = e.userMessage())
            }
        }
        // The phase is read after the update: once the session is ready, a deferred deep-link code
        // is no longer needed.
        if (mutableState.value.phase == SessionPhase.READY) {
            mutablePendingLoginCode.value = null
        }
    }

    /** Загружает камеры места; применяется только результат последнего запроса для этого места. */
    suspend fun reloadCameras(placeId: Long) {
        // Without a session there is no client to ask, and updateIfCurrent would drop the result
        // anyway.
        if (!mutableState.value.phase.hasSession()) return
        val started = generation.value
        val requestId = cameraRequestCounter.updateAndGet { it + 1 }
        // Registering the request replaces any earlier request for this place. From now on only
        // this ID's results are applied.
        cameraRequests.update { it + (placeId to requestId) }
        updateCamerasRequest(placeId, requestId, started) { it.copy(isLoading = true, errorMessage = null) }
        // Recording the fetch time here also makes refreshCameraStatuses hold back until MIN_GAP
        // has passed since this load.
        val statusSeq = beginStatusRequest(placeId)
        val api = this.api
        try {
            val cameras = api.cameras(placeId)
            // The load time from elapsed() and statusSeq go in with the cameras, so they can be
            // ordered against later status updates.
            updateCamerasRequest(placeId, requestId, started) { state ->
                state.withLoadedCameras(cameras, statusSeq, elapsed())
            }
        } catch (e: CancellationException) {
            // A cancelled load only clears the spinner and sets no error.
            updateCamerasRequest(placeId, requestId, started) { it.copy(isLoading = false) }
            throw e
        } catch (e: Exception) {
            updateCamerasRequest(placeId, requestId, started) { it.copy(isLoading = false, errorMessage = e.userMessage()) }
        }
    }

    /**
     * Example: requests 4 and then 5 start for place 7, so cameraRequests holds 7→5. When request
     * 4 finishes later, its result is dropped and only request 5 writes.
     */
    private fun updateCamerasRequest(
        placeId: Long,
        requestId: Long,
        started: Long,
        transform: (PlaceCameras) -> PlaceCameras,
    ) {
        if (cameraRequests.value[placeId] == requestId) updateCameras(started, placeId, transform)
    }

    /** Бесконечно опрашивает статусы камер места с интервалом из [refreshCameraStatuses]. */
    suspend fun pollCameraStatuses(placeId: Long): Nothing {
        // The loop ends only through cancellation, which delay raises, or through an exception
        // from the refresh.
        while (true) {
            val interval = refreshCameraStatuses(placeId)
            delay(interval)
        }
    }

    /** Обновляет статусы камер места и возвращает паузу до следующего опроса. */
    private suspend fun refreshCameraStatuses(placeId: Long): Duration {
        val current = mutableState.value
        // With no session, or no cameras loaded for the place yet, nothing is fetched and the next
        // poll comes after the full interval.
        if (!current.phase.hasSession()) return CameraStatusPolling.INTERVAL
        if (current.cameras[placeId]?.cameras.isNullOrEmpty()) return CameraStatusPolling.INTERVAL

        val interval = CameraStatusPolling.INTERVAL

        // Не чаще, чем раз в MIN_GAP: иначе ждём остаток интервала.
        val lastFetch = statusFetchedAt.value[placeId]
        // Time since the last status fetch or camera load for this place; it is null if the place
        // was never fetched.
        val sinceLastFetch = lastFetch?.let { elapsed() - it }
        // Example: if the last fetch was 3 s ago and that is below MIN_GAP, no request is sent and
        // the poll waits INTERVAL minus those 3 s.
        if (sinceLastFetch != null && sinceLastFetch < CameraStatusPolling.MIN_GAP) {
            return interval - sinceLastFetch
        }

        val started = generation.value
        val statusSeq = beginStatusRequest(placeId)
        val api = this.api
        // A failed fetch is not reported to the UI. It becomes null, and the stale-status cleanup
        // below still runs.
        val statuses = try {
            api.cameraLiveStatuses(placeId)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }

        // Unlike updateCameras, this skips places with no loaded entry, so a status poll never
        // creates camera state.
        updateLoadedCameras(started, placeId) { placeCameras ->
            val now = elapsed()

            val refreshed = if (statuses != null) {
                placeCameras.withLiveStatuses(statuses, statusSeq, now)
            } else {
                placeCameras
            }
            // Stale statuses are dropped on every poll, including when the fetch failed.
            refreshed.withoutStaleStatuses(now)
        }
        return interval
    }

    /** Отмечает момент запроса статусов места и возвращает номер запроса. */
    private fun beginStatusRequest(placeId: Long): Long {
        // Records the start time, not the finish time, for the MIN_GAP check.
        statusFetchedAt.update { it + (placeId to elapsed()) }
        return statusRequestCounter.updateAndGet { it + 1 }
    }

    private fun updateLoadedCameras(started: Long, placeId: Long, transform: (PlaceCameras) -> PlaceCameras) {
        updateIfCurrent(started) { state ->
            val placeCameras = state.cameras[placeId] ?: return@updateIfCurrent state
            state.copy(cameras = state.cameras + (placeId to transform(placeCameras)))
        }
    }

    /** Отмечает начало или конец воспроизведения камеры; начало считается подтверждением, что камера в эфире. */
    fun reportPlayback(placeId: Long, cameraId: Long, isPlaying: Boolean) {
        // A stop only removes the camera from the playing set, without checking the generation.
        if (!isPlaying) {
            mutableState.update { s -> s.copy(playingCameraIds = s.playingCameraIds - cameraId) }
            return
        }
        val started = generation.value
        // The confirmation takes a number from the shared status sequence, so an older poll result
        // can be ordered against it.
        val requestId = statusRequestCounter.updateAndGet { it + 1 }
        val fetchedAt = elapsed()
        // If the place's cameras are not loaded, the camera list stays the same, but the camera is
        // still marked as playing.
        updateIfCurrent(started) { state ->
            val updated = state.cameras[placeId]?.let { placeCameras ->
                state.cameras + (placeId to placeCameras.withLiveStatuses(
                    listOf(CameraLiveStatus(cameraId, true)),
                    requestId,
                    fetchedAt,
                ))
            } ?: state.cameras
            state.copy(cameras = updated, playingCameraIds = state.playingCameraIds + cameraId)
        }
    }

    /** Обновляет камеры места, если поколение не сменилось. */
    private fun updateCameras(started: Long, placeId: Long, transform: (PlaceCameras) -> PlaceCameras) {
        // Unlike updateLoadedCameras, this starts an empty PlaceCameras for a place not yet in the
        // map.
        updateIfCurrent(started) { state ->
            val placeCameras = state.cameras[placeId] ?: PlaceCameras()
            state.copy(cameras = state.cameras + (placeId to transform(placeCameras)))
        }
    }

    /** Применяет изменение, только если поколение прежнее и сессия активна. */
    private fun updateIfCurrent(started: Long, transform: (SessionState) -> SessionState) {
        // The generation is read inside the update lambda, so the check is repeated if update
        // retries after contention.
        mutableState.update { current ->
            if (generation.value == started && current.phase.hasSession()) transform(current) else current
        }
    }

    /**
     * Fire-and-forget: the client is captured now and the call runs on the session scope, without
     * waiting or reporting errors.
     */
    fun pingApp() {
        if (!mutableState.value.phase.hasSession()) return
        val api = this.api
        scope.launch { api.pingApp() }
    }

    /**
     * Переключает конфигурацию: останавливает телефонную камеру, выходит из
     * старого клиента и сбрасывает сессию под новый бэкенд.
     */
    suspend fun applyConfiguration(newConfig: AppConfig) {
        // A switch waits for any earlier switch to finish, because each one captures the current
        // client.
        configurationLock.withLock {
            val old = api
            // The phone camera is interrupted and its stop is tied to the old client before the
            // config changes.
            val pendingStop = phoneCamera.stopOnSwitch(old, phoneCamera.interrupt())
            try {
                // The old client's phone-camera stop is awaited and the old client logged out
                // inside config.apply. If that throws, camera starts are allowed again and the
                // error is rethrown with the session untouched.
                config.apply(newConfig) {
                    phoneCamera.awaitStop(pendingStop)
                    old.logout()
                }
            } catch (e: Throwable) {
                phoneCamera.allowStarts()
                throw e
            }
            // A browser login issued for the old backend is dropped.
            browserLogin.clear()
            val (detached, stopBroadcast) = withContext(NonCancellable) {
                sessionLock.withLock {
                    storeSession(null)
                    val detached = api
                    // The new client is built from config.config.value as read after apply,
                    // without tokens. Here tokens are erased before the swap; endSession does it
                    // the other way round.
                    api = newAuthorizedApi(config.config.value, null)
                    detached to resetToLoggedOut(null)
                }
            }
            // The teardown of the detached client runs in the background, so applyConfiguration
            // does not wait for the network.
            revokeAndClose(detached, stopBroadcast)
        }
    }

    /**
     * A pending deep-link code is dropped too, so it cannot start a new login after the user signs
     * out.
     */
    suspend fun logout() {
        mutablePendingLoginCode.value = null
        endSession(errorMessage = null)
    }

    /**
     * Завершает сессию: заменяет клиент, стирает токены и отзывает старый клиент в фоне.
     *
     * @param errorMessage сообщение для экрана входа или `null`.
     */
    internal suspend fun endSession(errorMessage: String?) {
        // NonCancellable makes the swap, token erasure and reset finish together even if the
        // caller is cancelled.
        val (detached, stopBroadcast) = withContext(NonCancellable) {
            sessionLock.withLock {
                val detached = api
                api = newAuthorizedApi(config.config.value, null)
                storeSession(null)
                detached to resetToLoggedOut(errorMessage)
            }
        }
        revokeAndClose(detached, stopBroadcast)
    }

    /** Останавливает телефонную камеру старого клиента, затем отзывает его сессию и закрывает транспорт. */
    private fun revokeAndClose(detached: AuthorizedApi, stopBroadcast: PendingStop? = null) {
        // stopWith returns a job. The old client is logged out only after that job completes, so
        // the phone camera stops while its client still works.
        val retired = phoneCamera.stopWith(detached, stopBroadcast)
        scope.launch {
            retired.join()
            try {
                detached.logout()
            } finally {
                // In finally, so the transport closes even if logout throws.
                detached.api.close()
            }
        }
    }

    /** Отзывает на сервере токены, которые сессия не приняла. */
    private fun revokeInBackground(backend: AppConfig, tokens: AuthTokens) {
        scope.launch {
            // A one-off client with a no-op token callback. A token rotation during this logout
            // cannot write to storage or reset the session.
            val apiWithSavedTokens = AuthorizedApi(api = createApi(backend), tokens = tokens, onTokensChanged = { })
            try {
                apiWithSavedTokens.logout()
            } finally {
                apiWithSavedTokens.api.close()
            }
        }
    }

    /** Адрес live-потока камеры и свежий access-токен для него, либо `null`. */
    suspend fun livePlayback(camera: ElbedorCamera, forceRefresh: Boolean = false): LivePlayback? {
        // Returns null when the camera has no stream, when no playback URL can be built for the
        // configured HLS host, or when no token is available.
        if (!camera.hasLiveStream) return null
        val url = LiveStream.playbackUrl(camera.liveHlsUrl, config.config.value.hlsHost) ?: return null
        val token = freshAccessToken(forceRefresh) ?: return null
        return LivePlayback(url = url, accessToken = token)
    }

    /**
     * Свежий access-токен текущего клиента; `null`, если за время обновления
     * клиент сменился.
     */
    suspend fun freshAccessToken(force: Boolean = false): String? {
        // The refresh runs on the captured client. If the session swapped clients meanwhile, the
        // token belongs to a retired session and null is returned.
        val api = this.api
        api.ensureFreshAccess(force)
        val accessToken = api.accessToken
        return if (this.api === api) accessToken else null
    }

    /** Выпускает state для входа через браузер и возвращает адрес страницы входа. */
    suspend fun beginBrowserLogin(): String {
        // The state issued here must come back in the deep link for offerDeepLink to start the
        // login on its own.
        val loginState = browserLogin.issue()
        return config.config.value.mobileLoginUrl(loginState)
    }

    /**
     * Принимает код входа из дип-линка. Если state совпал с выпущенным для
     * браузерного входа, вход начинается сразу; иначе код ждёт экрана входа.
     */
    fun offerDeepLink(url: String) {
        // Links without a login code are ignored, and so is any link while the session is READY.
        val code = LoginCode.fromDeepLink(url) ?: return
        val phase = mutableState.value.phase
        if (phase == SessionPhase.READY) return
        // An automatic login happens only when signed out and when browserLogin.consume accepts
        // the link's state. In every other case the code is kept for the login screen.
        if (phase == SessionPhase.LOGGED_OUT && browserLogin.consume(LoginCode.stateFromDeepLink(url))) {
            scope.launch { login(code) }
            return
        }
        // A newer link replaces an older deferred code.
        mutablePendingLoginCode.value = code
        // Сессия могла стать готовой за это время: тогда код больше не нужен.
        if (mutableState.value.phase == SessionPhase.READY) mutablePendingLoginCode.compareAndSet(code, null)
    }

    /** Забирает отложенный код входа, пока сессия не активна. */
    fun takePendingLoginCode(): String? {
        // Only the logged-out login screen may take the code; getAndUpdate hands it out at most
        // once.
        if (mutableState.value.phase != SessionPhase.LOGGED_OUT) return null
        return mutablePendingLoginCode.getAndUpdate { null }
    }

    /** Сброс ошибки после показа в UI. */
    fun clearError() {
        mutableState.update { it.copy(errorMessage = null) }
    }

    /** Клиент, сохраняющий обновлённые токены, пока он остаётся текущим. */
    private fun newAuthorizedApi(config: AppConfig, tokens: AuthTokens?): AuthorizedApi {
        // lateinit lets the callback compare itself with `api`, so a retired client cannot write
        // tokens or end the current session.
        lateinit var created: AuthorizedApi
        created = AuthorizedApi(
            api = createApi(config),
            tokens = tokens,
            onTokensChanged = { rotated ->
                sessionLock.withLock {
                    // The callback runs under sessionLock, the same lock used for client swaps, so
                    // the identity check cannot race with a swap.
                    if (created === api) {
                        // A null rotation means the refresh lost the session: tokens are erased
                        // and the user sees the expiry message.
                        if (rotated == null) {
                            storeSession(null)
                            resetToLoggedOut("Сессия истекла. Войдите заново.")
                        } else {
                            storeTokens(rotated)
                        }
                    }
                }
            },
        )
        return created
    }

    /** Начинает новое поколение и переводит состояние в LOGGED_OUT. */
    private fun resetToLoggedOut(errorMessage: String?): PendingStop? {
        // The generation goes up first, so results from requests already in flight are dropped by
        // updateIfCurrent.
        generation.update { it + 1 }
        statusFetchedAt.value = emptyMap()
        // Router setup and phone camera state belong to the session and are reset with it. The
        // phone camera's pending stop is returned to the caller, which passes it to
        // revokeAndClose.
        routerSetup.reset()
        val retired = phoneCamera.reset()
        // A completely new state: user, places, cameras and playing IDs are all cleared.
        mutableState.value = SessionState(phase = SessionPhase.LOGGED_OUT, errorMessage = errorMessage)
        return retired
    }

    private suspend fun storeSession(tokens: AuthTokens?) {
        // Every token write, both at login and at logout, also erases any pending router setup.
        pendingSetup.erase()
        storeTokens(tokens)
    }

    /** Сохраняет токены; ошибка хранилища игнорируется. */
    private suspend fun storeTokens(tokens: AuthTokens?) {
        // If the first write fails, the second is not attempted and the error is swallowed; the
        // in-memory session goes on regardless.
        try {
            secureStore.set(ACCESS_KEY, tokens?.access)
            secureStore.set(REFRESH_KEY, tokens?.refresh)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
        }
    }

    companion object {
        const val ACCESS_KEY = "elbedor.jwt.access"
        const val REFRESH_KEY = "elbedor.jwt.refresh"

        /**
         * Public entry point; it uses the real ElbedorApi and default timeouts.
         */
        suspend fun create(
            config: ConfigRepository,
            secureStore: SecureStore,
            scope: CoroutineScope,
            lanNetwork: LanNetwork,
            setupSockets: SetupSocketConnector,
            settings: SettingsStore,
            deviceIds: DeviceIdProvider,
            phoneCameraLog: (String) -> Unit = {},
        ): AppSession = create(
            config = config,
            secureStore = secureStore,
            scope = scope,
            lanNetwork = lanNetwork,
            setupSockets = setupSockets,
            settings = settings,
            deviceIds = deviceIds,
            createApi = { ElbedorApi(it) },
            phoneCameraLog = phoneCameraLog,
        )

        /** Восстанавливает токены, отложенную настройку роутера и браузерный вход из хранилища. */
        internal suspend fun create(
            config: ConfigRepository,
            secureStore: SecureStore,
            scope: CoroutineScope,
            lanNetwork: LanNetwork,
            setupSockets: SetupSocketConnector,
            settings: SettingsStore,
            deviceIds: DeviceIdProvider,
            createApi: (AppConfig) -> ElbedorApi,
            elapsed: () -> Duration = { System.nanoTime().nanoseconds },
            phoneCameraStopTimeout: Duration = PhoneCameraMode.STOP_TIMEOUT,
            routerSetupIdleTimeout: Duration = SetupRunner.RECEIVE_IDLE_TIMEOUT,
            phoneCameraLog: (String) -> Unit = {},
            loginNowMillis: () -> Long = { Clock.System.now().toEpochMilliseconds() },
            newLoginState: () -> String = {
                ByteArray(18).also { SecureRandom().nextBytes(it) }
                    .joinToString("") { it.toInt().and(0xff).toString(16).padStart(2, '0') }
            },
        ): AppSession {
            // Pending router setup is kept in the same secure store as the tokens.
            val pendingSetup = PendingSetupStore(secureStore)
            // A failed token read is caught so creation still succeeds; the session then starts
            // logged out.
            val storedTokens = try {
                Result.success(loadTokens(secureStore))
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                Result.failure(cause)
            }
            // Отложенная настройка восстанавливается только вместе с сессией;
            // без сохранённых токенов она стирается.
            val restoredSetup = storedTokens.getOrNull()?.let { pendingSetup.load() }
            // Pending setup is erased only when the read succeeded and found no tokens. After a
            // failed read it is neither restored nor erased.
            if (storedTokens.isSuccess && storedTokens.getOrNull() == null) pendingSetup.erase()
            // The restored browser-login record is wrapped with the clock and the state generator
            // this session uses.
            val browserLogin = BrowserLogin.load(secureStore).let { restored ->
                BrowserLogin(
                    store = secureStore,
                    scope = scope,
                    stored = restored,
                    nowMillis = loginNowMillis,
                    newState = newLoginState,
                )
            }
            // The audio preference is read from settings before the phone camera mode is built.
            return AppSession(
                config = config,
                secureStore = secureStore,
                scope = scope,
                createApi = createApi,
                storedTokens = storedTokens.getOrNull(),
                pendingSetup = pendingSetup,
                restoredSetup = restoredSetup,
                lanNetwork = lanNetwork,
                setupSockets = setupSockets,
                elapsed = elapsed,
                settings = settings,
                deviceIds = deviceIds,
                audioEnabled = PhoneCameraMode.loadAudioEnabled(settings),
                phoneCameraStopTimeout = phoneCameraStopTimeout,
                routerSetupIdleTimeout = routerSetupIdleTimeout,
                phoneCameraLog = phoneCameraLog,
                browserLogin = browserLogin,
            )
        }

        /** Пара JWT из хранилища, либо `null`, если хотя бы одного токена нет. */
        private suspend fun loadTokens(store: SecureStore): AuthTokens? {
            val access = store.get(ACCESS_KEY)
            val refresh = store.get(REFRESH_KEY)
            // A single stored token without its partner counts as no session.
            return if (access != null && refresh != null) AuthTokens(access, refresh) else null
        }
    }

}

/**
 * Доступность одной камеры для сессии: онлайн-статус берётся с самой камеры,
 * а «играет» — по `SessionState.playingCameraIds`.
 */
fun SessionState.availabilityOf(camera: ElbedorCamera): CameraAvailability =
    cameraAvailability(
        camera.isOnline,
        camera.id in playingCameraIds,
    )

/** Сессия уже есть: загружается или готова. */
fun SessionPhase.hasSession(): Boolean = this == SessionPhase.LOADING || this == SessionPhase.READY
