/*
 * Tests the timing rules of one publish attempt by running PublishAttempt.awaitEnd in a coroutine
 * on Robolectric's main looper and moving that looper's clock one second at a time. The clock
 * handed to PublishAttempt reads SystemClock.uptimeMillis, and the helper measures elapsed time
 * with that same uptime, so the attempt's deadlines and the reported seconds agree. Events are fed
 * through emit in a per-second hook, after the clock has moved and before the looper runs what
 * those events woke. Callback calls are appended to calls, which each scenario compares in order.
 */
package ai.elbedor.app.phonecamera

import ai.elbedor.shared.phonecamera.PublishAuthException
import ai.elbedor.shared.phonecamera.PublishCallbacks
import android.os.Looper
import android.os.SystemClock
import java.time.Duration
import kotlin.time.AbstractLongTimeSource
import kotlin.time.DurationUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** One publish attempt's deadlines, on the main looper whose clock the test moves. */
@RunWith(RobolectricTestRunner::class)
class PublishAttemptTest {
    /**
     * Shadow of the main looper: idle runs what is due now, and idleFor moves the uptime clock
     * forward and runs what falls due on the way.
     */
    private val looper = shadowOf(Looper.getMainLooper())
    /**
     * A TimeSource in milliseconds over SystemClock.uptimeMillis, which only advances when the
     * test idles the looper, so the attempt's timers follow the test's steps and not the wall
     * clock.
     */
    private val clock = object : AbstractLongTimeSource(DurationUnit.MILLISECONDS) {
        override fun read() = SystemClock.uptimeMillis()
    }
    /**
     * Callback invocations in arrival order; "no video" comes from the lambda that awaitEnd
     * passes, not from PublishCallbacks.
     */
    private val calls = mutableListOf<String>()
    private val callbacks = object : PublishCallbacks {
        override fun onLive() {
            calls += "live"
        }

        override fun onBitrate(bitsPerSecond: Long) {
            calls += "bitrate $bitsPerSecond"
        }
    }

    /** Runs [attempt]'s awaitEnd, feeding it [each] second, and tells how and after how many seconds it ended. */
    private fun awaitEnd(attempt: PublishAttempt, seconds: Int = 60, each: (Int) -> Unit = {}): String {
        // Taken before launch, so the reported seconds count from before the coroutine first runs.
        val started = SystemClock.uptimeMillis()
        var end: String? = null
        // Dispatchers.Main runs on the main looper here, so the body does nothing until
        // looper.idle; end stays null while the attempt is still running.
        CoroutineScope(Dispatchers.Main).launch {
            end = try {
                attempt.awaitEnd(callbacks) { calls += "no video" }
                "returned"
            } catch (e: PublishFailedException) {
                // The failure's message, for example "no video frames" or "stalled", which the
                // tests compare word for word.
                e.message
            } catch (e: PublishAuthException) {
                "auth"
            }
            // Integer division truncates, so 20 999 ms reads as "after 20 s".
            end += " after ${(SystemClock.uptimeMillis() - started) / 1000} s"
        }
        // Lets the coroutine reach its first suspension before any time passes; an attempt that
        // has already failed ends here with "after 0 s".
        looper.idle()
        // Per second: advance one second, call each with the second's number, then idle so
        // coroutines resumed by the emitted events run. The loop stops as soon as end is set, and
        // after the last second the result is "running".
        for (second in 1..seconds) {
            if (end != null) break
            looper.idleFor(Duration.ofSeconds(1))
            each(second)
            looper.idle()
        }
        return end ?: "running"
    }

    /**
     * onConnectionStarted comes before Connected on purpose: the second test shows that a
     * Connected sent before the connection starts is ignored.
     */
    private fun connected() = PublishAttempt(clock).apply {
        onConnectionStarted()
        emit(PublishEvent.Connected)
    }

    @Test
    fun silenceOfFramesOrOfTheSentBitrateEndsTheAttemptAfterTwentySeconds() {
        // With no events at all, the frame check fires at 20 s; calls holds "live" from Connected
        // and then the no-video lambda.
        assertEquals("no video frames after 20 s", awaitEnd(connected()))
        assertEquals(listOf("live", "no video"), calls)

        // Frames flow but nothing is sent.
        calls.clear()
        val framesOnly = connected()
        // Frames arrive every second but no bitrate is reported, so the send check fires instead.
        assertEquals("stalled after 20 s", awaitEnd(framesOnly) { framesOnly.emit(PublishEvent.Frames(25)) })

        // Bytes flow but the camera gives no frames: frames are checked first.
        calls.clear()
        val noFrames = connected()
        assertEquals("no video frames after 20 s", awaitEnd(noFrames) { noFrames.emit(PublishEvent.Bitrate(2_500_000)) })

        // A zero bitrate is reported but does not count as sending.
        val zero = connected()
        // Bitrate 0 is emitted together with frames and still ends as stalled, as if nothing had
        // been sent.
        assertEquals("stalled after 20 s", awaitEnd(zero) { zero.emit(PublishEvent.Frames(25)); zero.emit(PublishEvent.Bitrate(0)) })

        // Both flowing, the attempt lasts until the stream disconnects.
        calls.clear()
        val healthy = connected()
        // Second 45 emits its bitrate before Disconnected, so awaitEnd returns at 45 s and calls
        // holds "live" followed by 45 bitrate reports.
        val result = awaitEnd(healthy) {
            healthy.emit(PublishEvent.Frames(25))
            healthy.emit(PublishEvent.Bitrate(2_000_000))
            if (it == 45) healthy.emit(PublishEvent.Disconnected)
        }
        assertEquals("returned after 45 s", result)
        assertEquals(listOf("live") + List(45) { "bitrate 2000000" }, calls)
    }

    @Test
    fun onlyFramesAndFailuresCountBeforeTheConnectionStarts() {
        // Before onConnectionStarted, Connected and Disconnected change nothing (no callbacks, no
        // return), while fail still ends the attempt at the first idle.
        val early = PublishAttempt(clock)
        early.emit(PublishEvent.Connected)
        early.emit(PublishEvent.Disconnected)
        early.emit(PublishEvent.Frames(25))
        early.fail("camera disconnected")
        assertEquals("camera disconnected after 0 s", awaitEnd(early))
        assertEquals(emptyList<String>(), calls)

        // AuthFailed at second 3 makes awaitEnd throw PublishAuthException.
        val refused = PublishAttempt(clock).apply { onConnectionStarted() }
        assertEquals("auth after 3 s", awaitEnd(refused) { if (it == 3) refused.emit(PublishEvent.AuthFailed) })

        // rtmps passes without the flag, rtmp only with allowPlainRtmp and regardless of letter
        // case, and another scheme or no scheme is refused even with the flag.
        assertEquals(
            listOf(true, true, false, false, false),
            listOf(
                PublishAttempt.isPublishUrlAllowed("rtmps://ingest/live/k", allowPlainRtmp = false),
                PublishAttempt.isPublishUrlAllowed("RTMP://ingest/live/k", allowPlainRtmp = true),
                PublishAttempt.isPublishUrlAllowed("rtmp://ingest/live/k", allowPlainRtmp = false),
                PublishAttempt.isPublishUrlAllowed("https://ingest/live/k", allowPlainRtmp = true),
                PublishAttempt.isPublishUrlAllowed("ingest/live/k", allowPlainRtmp = true),
            ),
        )
    }

    @Test
    fun theNextAttemptWaitsThreeSecondsAtMostForTheLastTeardown() {
        // Three cases for the previous teardown: null (no teardown), never (never completes) and
        // done (already completed).
        val never = CompletableDeferred<Unit>()
        val done = CompletableDeferred(Unit)
        // results[i] holds the value awaitTeardown returned and the milliseconds it took, for the
        // i-th case.
        val results = arrayOfNulls<Pair<Boolean, Long>>(3)
        listOf(null, never, done).forEachIndexed { i, pending ->
            CoroutineScope(Dispatchers.Main).launch {
                val started = SystemClock.uptimeMillis()
                results[i] = PublishAttempt.awaitTeardown(pending) to SystemClock.uptimeMillis() - started
            }
        }
        // Five virtual seconds cover the three-second cap and let all three coroutines finish.
        looper.idleFor(Duration.ofSeconds(5))
        // null returns true at once, never returns false when the 3000 ms cap runs out, and an
        // already completed teardown returns true after 200 ms.
        assertEquals(listOf(true to 0L, false to 3000L, true to 200L), results.toList())
    }
}
