package ai.elbedor.app.phonecamera

import ai.elbedor.shared.phonecamera.PublishAuthException
import ai.elbedor.shared.phonecamera.PublishCallbacks
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeoutOrNull

/**
 * One RTMP publish attempt. Collects lifecycle events in a channel and decides in [awaitEnd]
 * whether the publish ended normally, failed, or stalled.
 *
 * Until [onConnectionStarted] is called, only [PublishEvent.Frames] events are accepted.
 */
internal class PublishAttempt(private val timeSource: TimeSource = TimeSource.Monotonic) {
    @Volatile
    private var started = false
    /**
     * Unlimited capacity lets trySend enqueue without suspending or dropping for lack of space.
     */
    private val events = Channel<PublishEvent>(Channel.UNLIMITED)

    /** Marks the connection as started; all lifecycle events are accepted from now on. */
    fun onConnectionStarted() {
        started = true
    }

    /** Queues [event]. Before [onConnectionStarted] only [PublishEvent.Frames] is queued. */
    fun emit(event: PublishEvent) {
        // Non-Frames events arriving before onConnectionStarted are dropped, not held for later.
        if (!started && event !is PublishEvent.Frames) return
        events.trySend(event)
    }

    /** Queues a failure with [reason]. */
    fun fail(reason: String) {
        // Failures bypass the started check and are queued at any time.
        events.trySend(PublishEvent.Failed(reason))
    }

    /**
     * Wait for the publish to end. A [PublishEvent.Frames] event with a positive rate refreshes
     * the frames mark, a [PublishEvent.Bitrate] event with a positive rate refreshes the bitrate
     * mark, and [PublishEvent.Connected] refreshes both and reports [PublishCallbacks.onLive].
     * No frames for [STALL_TIMEOUT] calls [onNoVideo] and throws [PublishFailedException] with
     * [NO_VIDEO]; otherwise a silent mark past [STALL_TIMEOUT] throws it with [STALLED].
     */
    suspend fun awaitEnd(callbacks: PublishCallbacks, onNoVideo: () -> Unit) {
        var lastBitrate = timeSource.markNow()
        var lastLive = lastBitrate
        while (true) {
            // Frames silence is checked first, so when both marks are past the timeout the failure
            // is NO_VIDEO, not STALLED.
            lastLive.elapsedNow().let {
                if (it >= STALL_TIMEOUT) {
                    onNoVideo()
                    throw PublishFailedException(NO_VIDEO)
                }
            }
            // Wait no longer than the older of the two marks allows.
            val silence = lastBitrate.elapsedNow().coerceAtLeast(lastLive.elapsedNow())
            // Example: bitrate last refreshed 5 s ago and frames 12 s ago gives a silence of 12 s,
            // so the wait is 8 s.
            val remaining = STALL_TIMEOUT - silence
            // Mainly the bitrate mark running out, as the frames mark was checked just above.
            if (remaining <= Duration.ZERO) throw PublishFailedException(STALLED)
            when (val event = withTimeoutOrNull(remaining) { events.receive() }) {
                null -> {} // Timed out: the loop re-checks the marks.
                is PublishEvent.Frames -> if (event.fps > 0) lastLive = timeSource.markNow()
                is PublishEvent.Bitrate -> {
                    if (event.bitsPerSecond > 0L) lastBitrate = timeSource.markNow()
                    // Reported even when the rate is zero.
                    callbacks.onBitrate(event.bitsPerSecond)
                }
                PublishEvent.Connected -> {
                    lastBitrate = timeSource.markNow()
                    callbacks.onLive()
                    lastLive = lastBitrate
                }
                is PublishEvent.Failed -> throw PublishFailedException(event.reason)
                PublishEvent.AuthFailed -> throw PublishAuthException()
                // Events still queued after Disconnected are not read.
                PublishEvent.Disconnected -> return
            }
        }
    }

    companion object {
        val STALL_TIMEOUT = 20.seconds
        val TEARDOWN_TIMEOUT = 3.seconds
        val TEARDOWN_GRACE = 200.milliseconds

        /** Await a pending teardown; report whether it finished inside the budget. */
        suspend fun awaitTeardown(pending: Deferred<Unit>?): Boolean {
            if (pending == null) return true
            // A timeout stops waiting without cancelling pending; null here only means the budget
            // ran out.
            val completed = withTimeoutOrNull(TEARDOWN_TIMEOUT) { pending.await() } != null
            // Short grace period after a completed teardown.
            if (completed) delay(TEARDOWN_GRACE)
            return completed
        }

        /**
         * Whether [url] is an acceptable ingest transport: `rtmps://` always, `rtmp://` only
         * when [allowPlainRtmp] is set.
         */
        fun isPublishUrlAllowed(url: String, allowPlainRtmp: Boolean): Boolean =
            when (url.substringBefore("://", missingDelimiterValue = "").lowercase()) {
                "rtmps" -> true
                "rtmp" -> allowPlainRtmp
                else -> false
            }

        /** Whether [message] carries the `NetStream.Publish.Unauthorized` status. */
        fun isPublishUnauthorized(message: String): Boolean =
            message.contains("NetStream.Publish.Unauthorized")

        const val STALLED = "stalled"
        const val NO_VIDEO = "no video frames"
    }
}
