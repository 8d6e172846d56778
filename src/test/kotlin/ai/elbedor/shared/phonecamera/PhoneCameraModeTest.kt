/*
 * Drives PhoneCameraMode's broadcast loop on Robolectric's paused main looper, where
 * SystemClock.uptimeMillis moves only when the test idles the looper, so retry waits pass in
 * virtual time and the gaps between attempts can be checked to the millisecond. A fake
 * PhoneCameraApi records the uptime of each start and stop of a publish session, and the mutable
 * url and refusal fields, read at every call, steer what it returns. CameraPublisher fakes replay
 * scripted attempts that fail at once, stay live for a set time, or stay live until cancelled.
 * Each test builds its mode through mode(), which loads the camera before start, then moves time
 * with advance and checks gaps, broadcast state and stop count.
 */
package ai.elbedor.shared.phonecamera

import ai.elbedor.app.ElbedorApplication
import ai.elbedor.app.R
import ai.elbedor.shared.api.ApiException
import ai.elbedor.shared.storage.SettingsStore
import android.os.Looper
import android.os.SystemClock
import kotlin.time.AbstractLongTimeSource
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlin.time.toJavaDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The broadcast loop on the main looper, whose clock the test moves. */
@RunWith(RobolectricTestRunner::class)
class PhoneCameraModeTest {
    private val looper = shadowOf(Looper.getMainLooper())
    /**
     * Both the mode, through this source, and the fake API, through SystemClock, read the one
     * uptime clock, which moves only as advance idles the looper.
     */
    private val clock = object : AbstractLongTimeSource(DurationUnit.MILLISECONDS) {
        override fun read() = SystemClock.uptimeMillis()
    }
    private val camera = PhoneCamera(cameraId = 32, placeId = 3, cameraName = "Телефон", canBroadcast = true)
    private val starts = mutableListOf<Long>()
    private val stops = mutableListOf<Long>()
    private var url = "rtmps://127.0.0.1/live/key"
    /**
     * When set, startPublishSession throws it after recording the start; a 404 also makes
     * currentPhoneCamera return null.
     */
    private var refusal: ApiException? = null

    private val api = object : PhoneCameraApi {
        override suspend fun createPhoneCamera(placeId: Long, cameraName: String, deviceId: String) = error("unused")
        override suspend fun currentPhoneCamera(deviceId: String) = camera.takeUnless { refusal?.status == 404 }
        override suspend fun phoneCameraPlaces() = listOf(PhoneCameraPlace(3, "Офис"))
        override suspend fun startPublishSession(camera: PhoneCamera, deviceId: String): PublishSession {
            starts += SystemClock.uptimeMillis()
            refusal?.let { throw it }
            return PublishSession(url, 2500, 64, 1280, 720, 30, 2, true)
        }
        override suspend fun stopPublishSession(camera: PhoneCamera, deviceId: String) {
            stops += SystemClock.uptimeMillis()
        }
    }

    /** Each attempt runs the next of [attempts]; the last one repeats. */
    private fun publisher(vararg attempts: suspend (PublishCallbacks) -> Unit) = object : CameraPublisher {
        // count++ yields the old value, so the first call runs attempts[0]; with four attempts,
        // the fifth call and every later one run attempts[3].
        var count = 0
        override suspend fun publish(session: PublishSession, audioEnabled: StateFlow<Boolean>, callbacks: PublishCallbacks) =
            attempts[minOf(count++, attempts.lastIndex)](callbacks)
    }

    /**
     * Throws before onLive, so the attempt fails with no live time.
     */
    private val fails: suspend (PublishCallbacks) -> Unit = { throw IllegalStateException("refused") }
    /**
     * Goes live, then returns normally once time has passed.
     */
    private fun liveFor(time: Duration): suspend (PublishCallbacks) -> Unit = { it.onLive(); delay(time) }

    private fun mode(): PhoneCameraMode {
        val settings = object : SettingsStore {
            override suspend fun read() = emptyMap<String, String>()
            override suspend fun write(changes: Map<String, String?>) = Unit
        }
        val deviceIds = object : DeviceIdProvider {
            override suspend fun deviceId() = "phone"
        }
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        val mode = PhoneCameraMode(scope, { api }, { true }, deviceIds, settings, audioEnabled = true, timeSource = clock)
        // refresh is only queued on the paused looper; idle runs it to the end, so the camera is
        // loaded before any start.
        scope.launch { mode.refresh() }
        looper.idle()
        return mode
    }

    private fun advance(time: Duration) = looper.idleFor(time.toJavaDuration())

    /** Seconds between the starts of the attempts, from the first. */
    private fun gaps() = starts.zipWithNext { a, b -> (b - a) / 1000.0 }

    @Test
    fun failuresBackOffToTheCapAndOnlyARunLiveForThirtySecondsStartsOver() {
        val mode = mode()
        mode.start(publisher(fails))
        advance(2.minutes)
        // Waits double from 1 s up to 30: starts at 0, 1, 3, 7, 15, 31, 61 and 91 s; the next, at
        // 121 s, is past two minutes.
        assertEquals(listOf(1.0, 2.0, 4.0, 8.0, 16.0, 30.0, 30.0), gaps())
        assertEquals(BroadcastState.Reconnecting(null), mode.state.value.broadcast)
        mode.stop()
        advance(1.seconds)
        // One stop call for the run, not one per failed attempt.
        assertEquals(1, stops.size)

        starts.clear()
        mode.start(publisher(fails, liveFor(40.seconds), liveFor(10.seconds), fails))
        advance(1.5.seconds)
        assertEquals(BroadcastState.Live, mode.state.value.broadcast)
        // Starts at 0, 1, 42, 54 and 58 s; the following 8 s wait ends at 66 s, past the 61.5 s
        // reached.
        advance(60.seconds)
        // Live 40 s, then 1 s as after a first failure; live 10 s, then 2 s; then 4 s.
        assertEquals(listOf(1.0, 41.0, 12.0, 4.0), gaps())
        assertEquals(BroadcastState.Reconnecting(null), mode.state.value.broadcast)
        mode.stop()
    }

    @Test
    fun aCalmNetworkEventRetriesAtOnceAndAChangeInterruptsALiveAttempt() {
        val mode = mode()
        val interrupted = mutableListOf<Long>()
        val hangsLive: suspend (PublishCallbacks) -> Unit = {
            it.onLive()
            try {
                awaitCancellation()
            } finally {
                interrupted += SystemClock.uptimeMillis()
            }
        }
        mode.start(publisher(fails, fails, fails, fails, fails, fails, fails, hangsLive))
        // Starts at 0, 1 and 3 s; the 4 s wait after the third runs to 7 s.
        advance(5.seconds)
        // Cuts that wait: the fourth start is at 5 s, and after it fails the waits begin again at
        // 1 s.
        mode.onNetworkChanged()
        // At 9 s the mode is in the 4 s wait after the start at 8 s.
        advance(4.seconds)
        // A second change within 30 s of the first does not cut the 4 s wait.
        mode.onNetworkChanged()
        looper.idle()
        assertEquals(BroadcastState.Preparing, mode.state.value.broadcast)
        advance(40.seconds)
        // Starts at 0, 1, 3, 5, 6, 8, 12 and 20 s; the one at 20 s is the live attempt, still
        // running at 49 s.
        assertEquals(listOf(1.0, 2.0, 2.0, 1.0, 2.0, 4.0, 8.0), gaps())

        // The eighth attempt is live; a calm change ends it and starts the next at once.
        assertEquals(BroadcastState.Live, mode.state.value.broadcast)
        val changedAt = SystemClock.uptimeMillis()
        // The last change was at 9 s, 40 s earlier, so this one counts as calm.
        mode.onNetworkChanged()
        advance(100.milliseconds)
        assertEquals(listOf(changedAt), interrupted)
        assertEquals(changedAt, starts.last())

        // A restored network ends a wait too, once calm.
        mode.stop()
        starts.clear()
        mode.start(publisher(fails))
        // Starts at 0, 1, 3, 7, 15 and 31 s, so at 33 s a 30 s wait has just begun; the last
        // network change was about 33 s earlier, more than 30.
        advance(33.seconds)
        mode.onNetworkRestored()
        advance(100.milliseconds)
        // The restored network starts an attempt at once, giving the final 2 s gap.
        assertEquals(listOf(1.0, 2.0, 4.0, 8.0, 16.0, 2.0), gaps())
        mode.stop()
    }

    @Test
    fun rejectedSessionsEndTheBroadcastAndRepeatedAuthRefusalsSlowIt() {
        val mode = mode()
        refusal = ApiException(403, serverMessage = "Трансляция с этой камеры запрещена.", isBackendError = true)
        mode.start(publisher(fails))
        advance(10.seconds)
        // A rejected session is not retried: one start in 10 s, where plain failures would give
        // four, at 0, 1, 3 and 7 s.
        assertEquals(1, starts.size)
        assertEquals(BroadcastFailure.FORBIDDEN, (mode.state.value.broadcast as BroadcastState.Failed).reason)

        refusal = ApiException(404, serverMessage = "Камера удалена.", isBackendError = true)
        mode.dismissFailure()
        mode.start(publisher(fails))
        advance(10.seconds)
        assertEquals(BroadcastFailure.CAMERA_DELETED, (mode.state.value.broadcast as BroadcastState.Failed).reason)
        assertEquals(DeviceCamera.None, mode.state.value.deviceCamera)

        // A plain rtmp:// address is refused by this release build's publisher.
        refusal = null
        url = "rtmp://127.0.0.1/live/key"
        val mode2 = mode()
        val app = RuntimeEnvironment.getApplication() as ElbedorApplication
        // The application's own publisher, so the refusal comes from its check of the address, not
        // from a scripted attempt.
        mode2.start(app.cameraPublisher)
        advance(10.seconds)
        assertEquals(
            BroadcastState.Failed(BroadcastFailure.PUBLISHER, app.getString(R.string.phone_camera_insecure_url), "Телефон"),
            mode2.state.value.broadcast,
        )
        // stops counts over the whole test: the 403 and 404 refusals added none, this publisher
        // failure added one.
        assertEquals(1, stops.size)

        // From the third auth refusal in a row the wait may grow past 30 s.
        starts.clear()
        mode2.dismissFailure()
        mode2.start(publisher({ throw PublishAuthException() }))
        advance(3.minutes)
        // Auth refusals pass the 30 s cap from the sixth gap: starts at 0, 1, 3, 7, 15, 31, 63 and
        // 127 s; the next, at 255 s, is past three minutes.
        assertEquals(listOf(1.0, 2.0, 4.0, 8.0, 16.0, 32.0, 64.0), gaps())
        mode2.stop()
    }
}
