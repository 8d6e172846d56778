package ai.elbedor.app

import ai.elbedor.app.phonecamera.DefaultNetworkMonitor
import ai.elbedor.app.phonecamera.NetworkTransition
import ai.elbedor.app.phonecamera.PhoneCameraNotifications
import ai.elbedor.app.phonecamera.PhoneCameraPrefs
import ai.elbedor.app.phonecamera.PhoneCameraService
import ai.elbedor.app.phonecamera.RootEncoderPublisher
import ai.elbedor.shared.auth.AppSession
import ai.elbedor.shared.config.BuildType
import ai.elbedor.shared.config.ConfigRepository
import ai.elbedor.shared.phonecamera.AndroidDeviceIdProvider
import ai.elbedor.shared.redactSecrets
import ai.elbedor.shared.routersetup.AndroidLanNetwork
import ai.elbedor.shared.routersetup.AndroidSetupSockets
import ai.elbedor.shared.storage.AndroidSecureStore
import ai.elbedor.shared.storage.AndroidSettingsStore
import ai.elbedor.shared.storage.SecureStore
import ai.elbedor.shared.storage.SettingsStore

import android.app.Application
import android.util.Log

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The process-wide composition root. Holds the single [AppSession] and the shared
 * stores, publisher and network monitor.
 */
class ElbedorApplication : Application() {

    val buildType: BuildType = BuildType.RELEASE

    val settingsStore: SettingsStore by lazy { AndroidSettingsStore(this) }
    val secureStore: SecureStore by lazy { AndroidSecureStore(this) }

    private val configMutex = Mutex()
    private var config: ConfigRepository? = null

    @Volatile
    private var session: AppSession? = null
    private val sessionMutex = Mutex()

    /** The one process-wide RootEncoder publisher. */
    val cameraPublisher: RootEncoderPublisher by lazy {
        // The debug flag is true only for DEBUG builds.
        RootEncoderPublisher(this, buildType == BuildType.DEBUG)
    }

    /**
     * Process-scoped app scope for the long-running observers (the broadcast and network
     * followers below).
     */
    val appScope: CoroutineScope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + CoroutineExceptionHandler { _, e ->
            // An uncaught coroutine exception in appScope has no other observer — it would
            // otherwise vanish silently. Log the stack with secrets redacted.
            Log.e("ElbedorApp", "Uncaught exception in appScope: ${redactSecrets(e.stackTraceToString())}")
        },
    )
    val networkMonitor: DefaultNetworkMonitor by lazy { DefaultNetworkMonitor(this, appScope) }

    /** Phone-camera preferences + history. */
    val phoneCameraPrefs: PhoneCameraPrefs by lazy { PhoneCameraPrefs(this) }

    /**
     * Stays false until the first process onStart.
     */
    private val inForeground = MutableStateFlow(false)

    private val broadcastServiceNeeded = MutableStateFlow(false)

    /** Whether the foreground service must be running. */
    val isBroadcastServiceNeeded: StateFlow<Boolean> = broadcastServiceNeeded.asStateFlow()

    /** The pending camera mode request, or null when there is none. */
    val cameraModeRequest = MutableStateFlow<CameraModeRequest?>(null)

    override fun onCreate() {
        super.onCreate()
        // Track whether the app is in the foreground for the network follower.
        ProcessLifecycleOwner.get().lifecycle.addObserver(
            object : DefaultLifecycleObserver {
                override fun onStart(owner: LifecycleOwner) {
                    inForeground.value = true
                    // Skipped while the session has not been created yet.
                    session?.pingApp()
                }
                override fun onStop(owner: LifecycleOwner) { inForeground.value = false }
            },
        )
    }

    /**
     * Follow the publish state for the whole process lifetime and mirror it to the
     * foreground service: record each edge and start the service while broadcasting.
     */
    private fun followBroadcast(session: AppSession) {
        val controller = session.phoneCamera
        appScope.launch {
            // Only the first edge of the process is marked as such.
            var firstEdge = true
            controller.state
                .map { it.broadcast.isActive }
                .distinctUntilChanged()
                .collectLatest { needed ->
                    broadcastServiceNeeded.value = needed

                    // true only for the first value collected after the follower starts; every
                    // later edge passes false.
                    phoneCameraPrefs.recordBroadcast(needed, firstEdge)
                    firstEdge = false

                    // collectLatest cancels this block on the next edge. A stop edge therefore
                    // only records history and never starts the service.
                    if (!needed) return@collectLatest
                    PhoneCameraNotifications.cancelStopped(this@ElbedorApplication)

                    val camera = controller.state.value.activeCamera
                    // With no active camera the service is started with an empty camera name.
                    val started = PhoneCameraService.start(this@ElbedorApplication, camera?.cameraName ?: "")
                    // When the service refuses to start, the broadcast is failed rather than left
                    // running without it.
                    if (!started) onBroadcastServiceRefused()
                }
        }
    }

    /** The foreground service could not be started: fail the broadcast with a user-facing reason. */
    fun onBroadcastServiceRefused() {
        // Does nothing when no session exists yet.
        session?.phoneCamera?.failBroadcast(getString(R.string.phone_camera_background_refused))
    }

    /**
     * While the broadcast service is needed or the app is in the foreground, forward
     * default-network changes and restorations to the phone camera.
     */
    private fun followNetwork(session: AppSession) {
        appScope.launch {
            // Networks are followed while either flag is true; only a false result stops
            // following.
            combine(broadcastServiceNeeded, inForeground) { broadcast, foreground -> broadcast || foreground }
                .distinctUntilChanged()
                .collectLatest { needed ->
                    if (!needed) return@collectLatest
                    // Seeded with the network current at the moment following resumes, so changes
                    // made while not followed are not compared against a stale value.
                    // collectLatest cancels the inner collect when following stops.
                    var prev = networkMonitor.current()
                    networkMonitor.network.collect { cur ->
                        when (DefaultNetworkMonitor.transition(prev, cur)) {
                            NetworkTransition.CHANGED -> session.phoneCamera.onNetworkChanged()
                            NetworkTransition.RESTORED -> session.phoneCamera.onNetworkRestored()
                            NetworkTransition.NONE -> {}
                        }
                        prev = cur
                    }
                }
        }
    }

    suspend fun configRepository(): ConfigRepository = configMutex.withLock {
        // A failed load leaves config null, so the next call tries again.
        config ?: ConfigRepository.load(settingsStore, buildType).also { config = it }
    }

    /**
     * Build the [AppSession] once, bootstrap it and start its followers. Idempotent.
     */
    suspend fun session(): AppSession = sessionMutex.withLock {
        // Creation runs once under sessionMutex. Kotlin's Mutex is not reentrant, but
        // configRepository() takes its own configMutex, so calling it here cannot deadlock.
        session ?: run {
            val repo = configRepository()
            val network = AndroidLanNetwork(this@ElbedorApplication)
            val sockets = AndroidSetupSockets()
            val deviceIds = AndroidDeviceIdProvider(this@ElbedorApplication)
            AppSession.create(repo, secureStore, appScope, network, sockets, settingsStore, deviceIds) {
                Log.w("ElbedorPhoneCamera", it)
            }.also {
                // Published before bootstrap and the followers start, so onStart and
                // onBroadcastServiceRefused can reach the session from then on. Until this line
                // they see null and do nothing.
                session = it
                // Launched, not awaited, so session() returns before bootstrap finishes. A
                // bootstrap failure reaches appScope's handler rather than the caller.
                appScope.launch { it.bootstrap() }
                followBroadcast(it)
                followNetwork(it)
            }
        }
    }
}
