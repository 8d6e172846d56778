/*
 * Keeps the phone-camera owner state in one StateFlow and drives a broadcast of the selected
 * camera through repeated publish attempts until it is stopped, reset or rejected. A refresh loads
 * the device camera and places in parallel, and a generation counter plus a request counter let
 * only the newest write from the current owner land. start bumps broadcastRun and launches a job
 * that first waits for the last chained stop and then runs reconnectLoop; every state write
 * compares its run with broadcastRun, so jobs of older runs fall silent. Ending a broadcast bumps
 * the run again, cancels older jobs and hands them to a stop that is chained after the previous
 * one, which joins them before the web stop is sent. Network event counters let a failed refresh
 * retry and let the loop cut its backoff short.
 */
package ai.elbedor.shared.phonecamera

import ai.elbedor.shared.api.ApiException
import ai.elbedor.shared.api.UserFacingError
import ai.elbedor.shared.api.userFacingMessage
import ai.elbedor.shared.api.userMessage
import ai.elbedor.shared.live.ReconnectPolicy
import ai.elbedor.shared.redactSecrets
import ai.elbedor.shared.storage.SettingsStore
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Классифицирует ответ `currentPhoneCamera` для устройства.
 * Ошибка бэкенда со статусом 409 означает камеру другого аккаунта;
 * любая другая ошибка пробрасывается.
 */
internal suspend fun PhoneCameraApi.deviceCamera(deviceId: String): DeviceCamera {
    val camera = try {
        currentPhoneCamera(deviceId)
    } catch (e: ApiException) {
        // 409 — камера другого аккаунта; любую другую ошибку пробрасываем.
        if (e.status == 409 && e.isBackendError) return DeviceCamera.OtherAccount
        // Any error other than a backend 409 reaches the caller unchanged.
        throw e
    }
    // A null camera means the device has none, giving None rather than Linked.
    return camera?.let(DeviceCamera::Linked) ?: DeviceCamera.None
}

/** Сопоставляет ответ backend с типизированной причиной, или null для неописанных кодов. */
internal fun ApiException.rejection(): BroadcastFailure? =
    // Только для ошибок бэкенда; остальные не классифицируются.
    when {
        // Non-backend errors give null even when their status is 403, 404 or 409.
        !isBackendError -> null
        status == 403 -> BroadcastFailure.FORBIDDEN
        status == 409 -> BroadcastFailure.OTHER_ACCOUNT
        status == 404 -> BroadcastFailure.CAMERA_DELETED
        else -> null
    }

/**
 * Phone-camera owner mode: camera/place state, refresh, and the
 * reconnect-resilient broadcast loop. Capture and transport live in the
 * [CameraPublisher] passed to [start].
 */
class PhoneCameraMode(
    private val scope: CoroutineScope,
    /** Owner gateway used for every remote call. */
    private val api: () -> PhoneCameraApi,
    /** Whether the active host currently has owner credentials. */
    private val isSignedIn: () -> Boolean,
    /** Source of this device's id. */
    private val deviceIds: DeviceIdProvider,
    private val settings: SettingsStore,
    audioEnabled: Boolean,
    private val reconnect: ReconnectPolicy = RECONNECT,
    internal val timeSource: TimeSource = TimeSource.Monotonic,
    /** Maximum wait in [awaitStop]; null waits without a bound. */
    private val stopTimeout: Duration? = STOP_TIMEOUT,
    private val log: (String) -> Unit = {},
) {
    // All changes go through update or updateAndGet lambdas, which may run more than once under
    // contention, so every lambda here reassigns its captured locals on each run.
    internal val mutableState = MutableStateFlow(PhoneCameraState(audioEnabled = audioEnabled))
    val state: StateFlow<PhoneCameraState> = mutableState.asStateFlow()

    /** Microphone toggle derived from [state], shared eagerly. */
    val audioEnabled: StateFlow<Boolean> =
        mutableState.map { it.audioEnabled }.stateIn(scope, SharingStarted.Eagerly, audioEnabled)

    /** Owner generation; remote completions only mutate state while it is
     * unchanged. */
    private val generation = MutableStateFlow(0L)

    /** Launched broadcast jobs keyed by their run. */
    private val broadcasts = MutableStateFlow<Map<Long, Job>>(emptyMap())

    /** Newest-wins device-camera writes. */
    private val deviceCameraRequests = MutableStateFlow(0L)
    // Serializes writeDeviceCamera so that checking deviceCameraWritten and applying the state
    // change happen as one step.
    private val deviceCameraLock = Mutex()
    // Highest request number that has claimed a write, read and written only under
    // deviceCameraLock.
    private var deviceCameraWritten = 0L

    /** Cached only after it resolved. */
    @Volatile
    private var cachedDeviceId: String? = null

    /** Counters of platform network events. */
    internal val networkChanges = MutableStateFlow(0L)
    // nextNetworkEvent and untilNetworkChange compare these counters against values a caller saw
    // earlier, so only events newer than that snapshot count.
    internal val networkRestores = MutableStateFlow(0L)

    // running counts claimed refreshes; events counts network events, and refreshHeld compares it
    // with its last seen value to decide whether to try again.
    private val refreshTrack = MutableStateFlow(RefreshTrack())
    // Serializes settings writes, and each write stores the newest state value, so rapid toggles
    // end with the latest flag persisted.
    private val audioWriteLock = Mutex()

    /** The most recently chained stop. */
    private val stopJob = MutableStateFlow<Job?>(null)

    companion object {
        // At most this many throwables of a cause chain are logged by logFailure.
        internal const val LOGGED_CAUSES = 4

        /** How many consecutive auth-rejected attempts switch the loop to
         *  [AUTH_REJECTED_MAX_DELAY]. */
        internal const val AUTH_REJECTIONS_IN_ROW = 3

        /** Unbounded attempts with delays capped at 30 s. */
        val RECONNECT = ReconnectPolicy(
            Int.MAX_VALUE,
            maxDelay = 30.seconds,
        )

        /** A run that stayed live at least this long resets the backoff. */
        val STABLE_LIVE = 30.seconds
        /** Network events closer than this to the previous one don't trigger
         *  an immediate attempt. */
        val NETWORK_CALM = 30.seconds
        /** Delay cap after [AUTH_REJECTIONS_IN_ROW] consecutive auth rejections. */
        val AUTH_REJECTED_MAX_DELAY = 5.minutes

        // Key of the microphone flag in the settings map.
        internal const val AUDIO_KEY = "phoneCamera.audioEnabled"

        /** Default bound for [awaitStop]. */
        val STOP_TIMEOUT = 5.seconds
        // Message of DeviceIdUnavailable, shown to the user through UserFacingError.
        internal const val DEVICE_ID_UNAVAILABLE_MESSAGE =
            "Не удалось определить устройство. Перезапустите приложение."

        /** Reads the stored audio flag; anything missing or unreadable means on. */
        suspend fun loadAudioEnabled(settings: SettingsStore): Boolean = try {
            // toBooleanStrictOrNull accepts only exactly "true" or "false"; for example "TRUE" or
            // "1" gives null and so means on.
            settings.read()[AUDIO_KEY]?.toBooleanStrictOrNull() ?: true
        } catch (e: CancellationException) {
            // Cancellation passes through instead of being read as an unreadable value.
            throw e
        } catch (_: Exception) {
            true
        }
    }

    /**
     * Reloads the device camera and the place list. Does nothing while signed
     * out. Cancellation is rethrown.
     */
    suspend fun refresh() {
        // No claim is taken while signed out, so the refresh counters stay unchanged.
        if (!isSignedIn()) return

        // Claim a running slot before refreshing.
        var track: RefreshTrack
        // Compare-and-set loop: the claim is retried on the latest track until it lands on an
        // unchanged value; the claimed track's events becomes the baseline, so only later events
        // can cause a repeat.
        do {
            val current = refreshTrack.value
            track = current.claim()
        } while (!refreshTrack.compareAndSet(current, track))
        refreshHeld(track.events)
    }

    /** Refreshes while holding a claim; repeats while a failure persists and
     *  new network events arrived, and releases the claim on exit. */
    private suspend fun refreshHeld(since: Long) {
        // seen is the event count already answered by a refresh; held tracks whether this call
        // still owns its claim.
        var seen = since
        var held = true
        try {
            var ok = refreshOnce()
            while (true) {
                // Read outside the update lambda, which is not suspending.
                val active = currentCoroutineContext().isActive
                var again = false
                // The repeat decision and the release happen in one atomic update, so
                // onNetworkEvent sees running == 0 exactly when no loop will try again. For
                // example, with seen = 2, a failed refresh and an event that made events 3, the
                // loop repeats with seen = 3; with no new event it releases, and a later event
                // launches a fresh refresh.
                val track = refreshTrack.updateAndGet {
                    again = (!ok || (it.running == 1 && state.value.errorMessage != null)) &&
                        active &&
                        it.events != seen &&
                        isSignedIn()
                    if (again) it else it.release()
                }
                if (!again) {
                    held = false
                    return
                }
                // The events value at the time of repeating becomes the new baseline.
                seen = track.events
                ok = refreshOnce()
            }
        } finally {
            // The normal exit already released the claim in the update above.
            if (held) refreshTrack.update { it.release() }
        }
    }

    /** One refresh. Returns false after a failure has been applied to
     * still-current state. Cancellation is rethrown. */
    private suspend fun refreshOnce(): Boolean {
        // Captured so that a reset during the call makes its writes drop.
        val started = generation.value
        // Taken before any suspension so that a later refresh or createCamera gets a higher number
        // and supersedes this one.
        val request = deviceCameraRequests.updateAndGet { it + 1 }
        val client = api()
        var previousError: String? = null
        // Clears the shown error only for the same owner; the old message is kept so it can be
        // restored if the refresh is cancelled.
        updateIfCurrent(started) { current ->
            previousError = current.errorMessage
            current.copy(isLoading = true, errorMessage = null)
        }
        try {
            val deviceId = deviceId()
            // coroutineScope: if one load fails, the other is cancelled and the failure is
            // rethrown here.
            coroutineScope {
                val deviceCameraLoad = async { client.deviceCamera(deviceId) }
                val placeLoad = async { client.phoneCameraPlaces() }
                val loaded = deviceCameraLoad.await() to placeLoad.await()
                // claim = true records this request as written, so any write with a lower or equal
                // number is dropped afterwards.
                writeDeviceCamera(request, started) { current ->
                    current.copy(
                        deviceCamera = loaded.first,
                        places = loaded.second,
                        isLoading = false,
                        errorMessage = null,
                    )
                }
            }
            return true
        } catch (e: CancellationException) {
            // NonCancellable lets the lock-taking state write still run after cancellation, so
            // isLoading is not left true.
            withContext(NonCancellable) {
                // claim = false applies the change without advancing deviceCameraWritten, so an
                // older request still in flight can still apply its loaded data.
                writeDeviceCamera(request, started, claim = false) { current ->
                    current.copy(
                        isLoading = false,
                        errorMessage = current.errorMessage ?: previousError,
                    )
                }
            }
            throw e
        } catch (e: Exception) {
            // The message comes from userFacingMessage; refreshHeld may retry when a network event
            // arrives.
            writeDeviceCamera(request, started, claim = false) { current ->
                current.copy(isLoading = false, errorMessage = e.userFacingMessage())
            }
            return false
        }
    }

    /**
     * Creates the phone camera for [placeId]. The creation runs on [scope],
     * so it completes even if the caller is cancelled; its failure is
     * rethrown to the caller.
     */
    suspend fun createCamera(placeId: Long, cameraName: String): PhoneCamera {
        val started = generation.value
        val client = api()

        // Runs on scope, so the remote call and the state write go on if the caller is cancelled;
        // createAndLinkCamera turns a failure into a Result that getOrThrow rethrows to the caller.
        val created = scope.async { createAndLinkCamera(client, placeId, cameraName, started) }
        return created.await().getOrThrow()
    }

    /** Applies a new device camera as the newest write and clears a
     *  failed broadcast. */
    internal suspend fun createCameraWrite(started: Long, deviceCamera: DeviceCamera) {
        // A fresh request number means a refresh that started earlier cannot overwrite the
        // newly bound camera with its older load.
        val request = deviceCameraRequests.updateAndGet { it + 1 }
        writeDeviceCamera(request, started) { current ->
            current.copy(
                deviceCamera = deviceCamera,
                isLoading = false,
                broadcast = if (current.broadcast is BroadcastState.Failed) {
                    BroadcastState.Idle
                } else {
                    current.broadcast
                },
            )
        }
    }

    /**
     * Begins broadcasting the selected broadcast camera with [publisher].
     * Ignored while a broadcast is active, while starts are blocked, or when
     * no camera is selected. The new run first waits for the previous stop.
     */
    fun start(publisher: CameraPublisher) {
        // Set inside the update lambda on each of its runs; null means the start was ignored.
        var started: PhoneCamera? = null
        val run = mutableState.updateAndGet { current ->
            val selected = current.broadcastCamera
                .takeUnless { startsBlocked || current.broadcast.isActive }
            started = selected
            if (selected != null) {
                current.copy(
                    broadcast = BroadcastState.Preparing,
                    activeCamera = selected,
                    broadcastRun = current.broadcastRun + 1,
                )
            } else {
                current
            }
        }.broadcastRun
        val camera = started ?: return
        // The run waits for the latest chained stop so that the web stop of an earlier broadcast
        // is sent first.
        val stop = stopJob.value
        // Lazy start: the job is registered in [broadcasts] before it runs.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            broadcast(run, camera, publisher, stop)
        }
        broadcasts.update { jobs ->
            jobs.filterValues { !it.isCompleted } + (run to job)
        }
        job.start()
    }

    /** Ends the broadcast and sends the web stop for its camera. */
    fun stop() {
        // endBroadcast always clears the broadcast here; it returns null, and no web stop is sent,
        // when the state had no active camera.
        val pending = endBroadcast() ?: return
        chainStop(api(), pending)
    }

    /** Ends an active broadcast and waits for its stop (or the last chained
     *  stop) within [stopTimeout]. */
    suspend fun stopAndDeliver() {
        val pending = endBroadcast(onlyActive = true)
        // When nothing was active, waits for the last chained stop instead; with no stop at all it
        // returns at once.
        val stop = pending?.let { chainStop(api(), it) } ?: stopJob.value ?: return
        awaitStop(stop)
    }

    /**
     * Ends an active broadcast with [message] as a publisher failure and
     * sends the web stop.
     */
    fun failBroadcast(message: String) {
        // onlyActive keeps an Idle or Failed state unchanged.
        val pending = endBroadcast(message, onlyActive = true) ?: return
        chainStop(api(), pending)
    }

    /** Clears a terminal failure back to Idle. */
    fun dismissFailure() = mutableState.update {
        // Other broadcast states are left as they are.
        if (it.broadcast is BroadcastState.Failed) it.copy(broadcast = BroadcastState.Idle) else it
    }

    /**
     * Platform IP-address changes. Events within [NETWORK_CALM] of the
     * previous one don't restart the reconnect attempt.
     */
    fun onNetworkChanged() {
        // The counter bump wakes untilNetworkChange and nextNetworkEvent, which wait for values
        // above their snapshots.
        networkChanges.getAndUpdate { it + 1L }
        onNetworkEvent()
    }

    fun onNetworkRestored() {
        networkRestores.getAndUpdate { it + 1L }
        onNetworkEvent()
    }

    /** Counts the event and, when no refresh is running and a refresh error
     *  is shown while signed in, claims and launches a refresh. */
    private fun onNetworkEvent() {
        // The count and the decision to claim happen in one atomic update, so no refresh can claim
        // in between; a claim sets running to 1.
        var claimed = false
        var events = 0L
        refreshTrack.getAndUpdate {
            val claim = it.running == 0 &&
                state.value.errorMessage != null &&
                isSignedIn()
            val next = it.event(claim)
            claimed = claim
            events = next.events
            next
        }
        if (claimed) {
            // UNDISPATCHED starts refreshHeld right away in the caller until its first suspension;
            // events includes this event, so the refresh repeats only on later ones, and
            // refreshHeld releases the claim on every exit.
            scope.launch(start = CoroutineStart.UNDISPATCHED) {
                refreshHeld(events)
            }
        }
    }

    /** Updates the microphone preference and persists it. */
    suspend fun setAudioEnabled(enabled: Boolean) {
        // The in-memory flag changes first, so state and audioEnabled show it at once.
        mutableState.update { it.copy(audioEnabled = enabled) }
        audioWriteLock.withLock {
            try {
                // Writes the current state value rather than enabled, so if two toggles race, the
                // newer value is what ends up stored.
                settings.write(mapOf(AUDIO_KEY to state.value.audioEnabled.toString()))
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // Persistence is best effort; the in-memory value still applies.
            }
        }
    }

    /** Blocks new starts and ends the current broadcast; [allowStarts] lifts
     * the block. */
    internal fun interrupt(): PendingStop? {
        // Set before ending, so a start racing with this call is already ignored.
        startsBlocked = true
        return endBroadcast()
    }

    internal fun allowStarts() {
        startsBlocked = false
    }

    /** Clears all owner-bound state (account switch / sign-out) and advances
     * the generation so pending remote completions are dropped. */
    internal fun reset(): PendingStop? {
        // Bumping the generation makes updateIfCurrent and writeDeviceCamera drop results of
        // refreshes and creations still in flight.
        generation.update { it + 1 }
        startsBlocked = false
        // resetSession keeps only the microphone flag and the new run number.
        return endBroadcast(resetSession = true)
    }

    /** While set, [start] is ignored. */
    @Volatile
    private var startsBlocked = false
    // Bounds the delivery of this stop by stopTimeout; the wait for earlier stops in the chain is
    // not bounded.
    internal fun stopWith(client: PhoneCameraApi, pending: PendingStop?): Job =
        chainStop(client, pending, timeout = stopTimeout)

    /** Chains [pending]'s stop after the previous one, without a delivery
     *  timeout. */
    internal fun stopOnSwitch(client: PhoneCameraApi, pending: PendingStop?): Job =
        chainStop(client, pending)

    // The timeout only ends the wait; the stop job itself keeps running.
    internal suspend fun awaitStop(link: Job) {
        val timeout = stopTimeout
        if (timeout == null) {
            link.join()
        } else {
            withTimeoutOrNull(timeout) { link.join() }
        }
    }

    /** Launches a stop that runs after the previously chained one and makes
     *  it the current [stopJob]. */
    private fun chainStop(client: PhoneCameraApi, pending: PendingStop?, timeout: Duration? = null): Job {
        // previous is assigned after the launch but read inside the job; the lazy start makes sure
        // it is set before the body reads it.
        var previous: Job? = null
        val stop = scope.launch(start = CoroutineStart.LAZY) {
            // Each stop waits for the one before it, so web stops go out in the order they were
            // chained.
            previous?.join()
            // A stop with nothing to deliver still takes a place in the chain, so later runs and
            // awaitStop wait for earlier stops through it.
            if (pending == null) return@launch
            if (timeout == null) {
                deliverStop(client, pending)
            } else {
                withTimeoutOrNull(timeout) { deliverStop(client, pending) }
            }
        }
        // getAndUpdate swaps atomically, so each stop joins exactly the stop that was current
        // before it.
        previous = stopJob.getAndUpdate { stop }
        stop.start()
        return stop
    }

    /** Waits for the ended broadcast jobs, then sends the web stop. */
    internal suspend fun deliverStop(client: PhoneCameraApi, pending: PendingStop) {
        // Waits for the cancelled broadcast jobs, including their wait on in-flight start
        // requests, so the web stop follows any start request already sent.
        pending.broadcasts.joinAll()
        try {
            // A DeviceIdUnavailable from deviceId() is swallowed here like any other failure.
            client.stopPublishSession(pending.camera, deviceId())
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // The web stop is best effort.
        }
    }

    private fun endBroadcast(
        failure: String? = null,
        resetSession: Boolean = false,
        onlyActive: Boolean = false,
    ): PendingStop? {
        var camera: PhoneCamera? = null
        var ended = false
        val run = mutableState.updateAndGet { current ->
            ended = !onlyActive || current.broadcast.isActive
            if (!ended) return@updateAndGet current
            val active = current.activeCamera
            camera = active
            // The new run number fails every run check of the broadcast being ended.
            val clearedRun = current.broadcastRun + 1
            // A failure is shown only when a camera was active; otherwise the state goes to Idle.
            val cleared: BroadcastState = if (failure != null && active != null) {
                BroadcastState.Failed(BroadcastFailure.PUBLISHER, failure, active.cameraName)
            } else {
                BroadcastState.Idle
            }
            if (resetSession) {
                PhoneCameraState(
                    audioEnabled = current.audioEnabled,
                    broadcastRun = clearedRun,
                )
            } else {
                current.copy(
                    broadcast = cleared,
                    bitrateKbps = null,
                    activeCamera = null,
                    broadcastRun = clearedRun,
                )
            }
        }.broadcastRun
        if (!ended) return null

        // Jobs of older runs are cancelled and handed to the stop; newer runs
        // stay registered.
        val previous = broadcasts.getAndUpdate { jobs -> jobs.filterKeys { it > run } }
        val entries = previous.filterKeys { it < run }.values.toList()
        entries.forEach { it.cancel() }
        // Without an active camera no PendingStop is made, so the cancelled jobs are not joined by
        // any stop.
        return camera?.let { PendingStop(it, entries) }
    }

    private suspend fun broadcast(
        run: Long,
        camera: PhoneCamera,
        publisher: CameraPublisher,
        previousStop: Job?,
    ) {
        // Waits for the previous stop so that its web stop is sent before this run starts a new
        // session.
        previousStop?.join()
        // A stop or reset during that wait makes this run stale, and it ends without touching
        // state.
        if (!isCurrentRun(run)) return
        // Requests of this run live under their own supervisor so they can be
        // awaited when the run ends.
        val requests = SupervisorJob(scope.coroutineContext[Job])
        val requestScope = CoroutineScope(scope.coroutineContext + requests)
        try {
            reconnectLoop(run, camera, publisher, requestScope)
        } catch (e: BroadcastRejected) {
            reject(run, camera, requests, e.reason, e.message)
        } finally {
            // complete lets join finish once the current requests are done; NonCancellable is
            // needed because the broadcast job is usually cancelled when it gets here.
            requests.complete()
            withContext(NonCancellable) { requests.join() }
        }
    }

    /** The reconnect loop. It never returns normally; only a thrown error
     * ends it. */
    private suspend fun reconnectLoop(
        run: Long,
        camera: PhoneCamera,
        publisher: CameraPublisher,
        requests: CoroutineScope,
    ): Nothing {
        // Once any attempt went live, later waits show Reconnecting instead of Preparing.
        var everLive = false
        var lastNetworkEvent: TimeMark? = null

        /** True when no network event was seen within [NETWORK_CALM]; records
         *  this one. */
        fun isCalmNetworkEvent(): Boolean {
            val last = lastNetworkEvent
            val calm = last == null || last.elapsedNow() >= NETWORK_CALM
            lastNetworkEvent = timeSource.markNow()
            return calm
        }

        fun connecting(): BroadcastState =
            if (everLive) BroadcastState.Reconnecting(null) else BroadcastState.Preparing

        var authRejections = 0
        var attempt = 0
        // The last retryable outcome stays visible during the next attempt instead of a plain
        // connecting state.
        var shown: BroadcastState.Reconnecting? = null
        while (true) {
            setBroadcast(run, shown ?: connecting())
            // Counters are read before the attempt, so events during the attempt are seen
            // afterwards.
            var observedChanges = networkChanges.value
            var observedRestores = networkRestores.value
            // onLive moves the restore baseline to the time of going live, so restores seen before
            // then do not cut the delay short.
            val reached = AttemptMark(observedRestores)
            val attemptResult = untilNetworkChange(observedChanges) {
                attempt(run, camera, publisher, requests, reached)
            }
            val mark = reached.since
            if (mark != null) {
                everLive = true
                observedRestores = reached.restores
            }
            // Counts only consecutive auth rejections; any attempt without one resets the count.
            authRejections = if (reached.authRejected) authRejections + 1 else 0
            // For example, a run that stayed live 45 s and then dropped starts again from attempt
            // 1; one live for 10 s keeps the growing attempt count.
            if (mark != null && mark.elapsedNow() >= STABLE_LIVE) attempt = 0
            attempt++

            if (attemptResult == null) {
                // The attempt was interrupted by a network change.
                observedChanges = networkChanges.value
                // The first change after a calm period retries at once with no delay; a second
                // change within NETWORK_CALM falls through to the delay.
                if (isCalmNetworkEvent()) {
                    attempt = 0
                    shown = null
                    continue
                }
                setBroadcast(run, connecting())
                shown = null
            } else {
                setBroadcast(run, attemptResult)
                shown = attemptResult
            }

            var policy = reconnect
            if (authRejections >= AUTH_REJECTIONS_IN_ROW) {
                // For example, after the third auth rejection in a row the cap becomes the larger
                // of 30 s and 5 min, that is 5 min.
                policy = policy.copy(
                    maxDelay = maxOf(policy.maxDelay, AUTH_REJECTED_MAX_DELAY),
                )
            }
            val delay = policy.delay(attempt)
            val paused = timeSource.markNow()
            // Wait out the delay; a calm network event ends it early.
            while (true) {
                // The remaining time is measured from the start of the pause, so events that do
                // not end the wait do not restart it.
                val remaining = delay - paused.elapsedNow()
                if (remaining <= Duration.ZERO) break
                // A timeout gives null, which means the delay is over.
                val event = withTimeoutOrNull(remaining) {
                    nextNetworkEvent(changes = observedChanges, restores = observedRestores)
                } ?: break
                // A change shows connecting again; a restore leaves the shown state as it is.
                if (event == NetworkEvent.CHANGED) {
                    setBroadcast(run, connecting())
                    shown = null
                }
                // The baselines move forward so the same event is not seen twice.
                observedChanges = networkChanges.value
                observedRestores = networkRestores.value
                if (isCalmNetworkEvent()) {
                    // A calm event ends the wait and resets the backoff, so the next attempt
                    // counts as attempt 1.
                    attempt = 0
                    break
                }
            }
        }
    }

    internal enum class NetworkEvent {
        CHANGED,
        RESTORED,
    }

    /** Runs [block], returning null if a network change newer than [changes]
     * arrives first. */
    private suspend fun <T> untilNetworkChange(
        changes: Long,
        block: suspend () -> T,
    ): T? = coroutineScope {
        // select takes whichever finishes first and cancelChildren stops the other; a failure of
        // block, such as BroadcastRejected, fails the scope and reaches the caller.
        val work = async { block() }
        // A StateFlow gives its current value first, so a change made before collection started is
        // still caught.
        val changed = async { networkChanges.first { it > changes } }
        select<T?> {
            work.onAwait { it }
            changed.onAwait { null }
        }.also { coroutineContext.cancelChildren() }
    }

    // Returns whichever counter first exceeds its baseline; a counter already past it returns at
    // once.
    private suspend fun nextNetworkEvent(changes: Long, restores: Long): NetworkEvent =
        merge(
            networkChanges.filter { it > changes }.map { NetworkEvent.CHANGED },
            networkRestores.filter { it > restores }.map { NetworkEvent.RESTORED },
        ).first()

    /** What one attempt reached, read after it settles. */
    internal class AttemptMark(@Volatile var restores: Long) {
        // Time of the first Live in this attempt, null if it never went live.
        @Volatile var since: TimeMark? = null
        @Volatile var authRejected: Boolean = false
    }

    /** One attempt: device id -> start session -> publish. Returns the
     * retryable outcome, or throws [BroadcastRejected] for a terminal failure.
     * Cancellation is rethrown. */
    private suspend fun attempt(
        run: Long,
        camera: PhoneCamera,
        publisher: CameraPublisher,
        requests: CoroutineScope,
        reached: AttemptMark,
    ): BroadcastState.Reconnecting {
        val session: PublishSession = try {
            val deviceId = deviceId()
            val client = api()
            // A stale run throws CancellationException, which the catch below rethrows, so the
            // whole run unwinds.
            ensureCurrentRun(run)
            // Started in the run's request scope, so the call completes even if this attempt is
            // cancelled and is joined when the run ends.
            val started = requests.async {
                client.startPublishSession(camera, deviceId)
            }
            started.await()
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiException) {
            logFailure(e)
            // A non-null reason from rejection ends the run as a terminal failure.
            e.rejection()?.let {
                throw BroadcastRejected(it, e.userMessage())
            }
            // Other API failures are transient: retry.
            return BroadcastState.Reconnecting(
                e.userMessage(),
                e.status == 0,
            )
        } catch (e: Exception) {
            logFailure(e)
            // Only the device-id message is shown; other failures retry without a message.
            return BroadcastState.Reconnecting((e as? DeviceIdUnavailable)?.message)
        }
        currentCoroutineContext().ensureActive()
        // Checked again after the await, because the run may have ended while the session was
        // being started.
        ensureCurrentRun(run)

        val callbacks = AttemptCallbacks(this, run, reached)
        try {
            // Passes the audioEnabled StateFlow, so the publisher sees later microphone toggles.
            publisher.publish(session, audioEnabled, callbacks)
        } catch (e: CancellationException) {
            throw e
        } catch (e: PublisherUnavailableException) {
            // An unavailable publisher is terminal and ends the run.
            throw BroadcastRejected(BroadcastFailure.PUBLISHER, e.userMessage())
        } catch (e: PublishAuthException) {
            // Auth rejection keeps the loop alive; repeated ones slow it down.
            reached.authRejected = true
            logFailure(e)
        } catch (e: Exception) {
            logFailure(e)
        } finally {
            callbacks.isCurrent = false
        }

        // A publish that returned or failed with a retryable error is retried with no message.
        return BroadcastState.Reconnecting(null)
    }

    /** Handles a terminal failure of the current run: a publisher failure
     * sends the web stop, the state shows the failure, and the camera state
     * is refreshed. */
    private suspend fun reject(run: Long, camera: PhoneCamera, requests: CompletableJob, reason: BroadcastFailure, message: String) {
        // Completing the request job lets a join on it wait only for requests already started.
        requests.complete()
        if (!isCurrentRun(run)) return
        if (reason == BroadcastFailure.PUBLISHER) {
            // deliverStop joins requests before sending the web stop.
            chainStop(api(), PendingStop(camera, listOf(requests)))
        }
        mutableState.update {
            // Only the current run's state is changed.
            if (it.broadcastRun != run) return@update it
            val deviceCamera = when (reason) {
                BroadcastFailure.CAMERA_DELETED -> DeviceCamera.None
                BroadcastFailure.OTHER_ACCOUNT -> DeviceCamera.OtherAccount
                BroadcastFailure.FORBIDDEN, BroadcastFailure.PUBLISHER -> it.deviceCamera
            }
            it.copy(
                deviceCamera = deviceCamera,
                broadcast = BroadcastState.Failed(reason, message, camera.cameraName),
                bitrateKbps = null,
                activeCamera = null,
            )
        }
        // Reloads the camera state after the failure; refresh does nothing while signed out.
        refresh()
    }

    /** Sets the broadcast state if [run] is still current and [onlyIf]
     * holds; the bitrate is kept only while Live. */
    internal fun setBroadcast(
        run: Long,
        value: BroadcastState,
        onlyIf: () -> Boolean = { true },
    ): Boolean {
        // Reassigned on each run of the update lambda.
        var matched = false
        mutableState.update {
            matched = it.broadcastRun == run && onlyIf()
            if (!matched) return@update it
            it.copy(
                broadcast = value,
                bitrateKbps = if (value == BroadcastState.Live) it.bitrateKbps else null,
            )
        }
        return matched
    }

    private fun isCurrentRun(run: Long): Boolean = state.value.broadcastRun == run
    private fun ensureCurrentRun(run: Long) {
        // Thrown as CancellationException so callers rethrow it and the run unwinds like a
        // cancellation.
        if (!isCurrentRun(run)) throw CancellationException("Запуск трансляции сброшен")
    }

    // An Exception thrown while formatting or logging is swallowed, so logging cannot break the
    // loop.
    private fun logFailure(e: Exception) {
        try {
            val chain =
                generateSequence<Throwable>(e) { it.cause }.take(LOGGED_CAUSES)
                    .joinToString(" ← ") { "${it::class.simpleName}: ${it.message}" }
            log(redactSecrets(chain))
        } catch (_: Exception) {
        }
    }

    private suspend fun writeDeviceCamera(
        request: Long,
        started: Long,
        claim: Boolean = true,
        change: (PhoneCameraState) -> PhoneCameraState,
    ) {
        deviceCameraLock.withLock {
            // Drops the write if the owner changed or an equal or newer request already wrote. For
            // example, a refresh takes request 3 and a createCamera takes 4 and writes first; the
            // refresh's result with 3 <= 4 is dropped.
            if (generation.value != started || request <= deviceCameraWritten) return
            // Without a claim, the change applies but deviceCameraWritten stays as it is.
            if (!claim) return@withLock updateIfCurrent(started, change)
            deviceCameraWritten = request
            updateIfCurrent(started, change)
        }
    }

    // The generation is checked inside the update, so a reset that landed before the write makes
    // it drop.
    private fun updateIfCurrent(
        started: Long,
        change: (PhoneCameraState) -> PhoneCameraState,
    ) {
        mutableState.update {
            if (generation.value == started) change(it) else it
        }
    }

    // Carries the terminal reason; message is the text shown in the Failed state.
    private class BroadcastRejected(val reason: BroadcastFailure, override val message: String) : Exception(message)

    /** The device id, cached after the first success. A failure is wrapped in
     * [DeviceIdUnavailable]; cancellation is rethrown. */
    internal suspend fun deviceId(): String {
        /**
         * Only a resolved id is cached, so after a failure the next call asks the provider again.
         */
        cachedDeviceId?.let { return it }
        val id = try {
            deviceIds.deviceId()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Wrapping gives callers a user-facing message while keeping the cause for logs.
            throw DeviceIdUnavailable(e)
        }
        cachedDeviceId = id
        return id
    }

    /** Shows a stable user-facing message and keeps the original failure as
     * the cause. */
    private class DeviceIdUnavailable(cause: Exception) :
        Exception(DEVICE_ID_UNAVAILABLE_MESSAGE, cause), UserFacingError

    // Immutable so compareAndSet in refresh compares instances, and any change makes a new one.
    internal class RefreshTrack(
        val running: Int = 0,
        val events: Long = 0,
    ) {
        fun claim(): RefreshTrack = RefreshTrack(running + 1, events)
        fun release(): RefreshTrack = RefreshTrack(running - 1, events)
        /**
         * Every event raises events; running goes up only when this event claims a refresh.
         */
        fun event(claim: Boolean): RefreshTrack =
            RefreshTrack(running + if (claim) 1 else 0, events + 1)
    }

}
