package ai.elbedor.shared.phonecamera

import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select

/**
 * Adapter turning a callback-shaped [CallbackPublisher] into a
 * suspend-shaped [CameraPublisher].
 *
 * Threading contract.
 *  - The suspend body runs on [Dispatchers.Main] by default, so
 *    [CallbackPublisher.start] and the
 *    [CallbackPublisher.setAudioEnabled] collector both see a single
 *    entry point on the given context.
 *
 * Cancellation. Cancelling the suspend body's coroutine funnels
 * through the teardown path, which awaits `delegate.stop()` inside
 * `withContext(NonCancellable)` so the teardown actually executes
 * even though the enclosing scope is already cancelled.
 *
 * Stall watchdog. If no liveness event arrives within
 * [STALL_TIMEOUT], the coroutine throws a `PublishFailedException`
 * with reason `"stalled"`.
 *
 * `Bitrate(0)` frames do **not** reset the watchdog. It only resets
 * on `Connected` or on a non-zero `Bitrate(n)`.
 */
public class CallbackCameraPublisher(
    private val delegate: CallbackPublisher,
    private val context: CoroutineContext,
    private val timeSource: TimeSource,
) : CameraPublisher {
    /**
     * Defaults to the main dispatcher and the monotonic clock. The primary constructor lets both
     * be supplied.
     */
    public constructor(delegate: CallbackPublisher) : this(delegate, Dispatchers.Main, TimeSource.Monotonic)

    override suspend fun publish(
        session: PublishSession,
        audioEnabled: StateFlow<Boolean>,
        callbacks: PublishCallbacks,
    ) {
        withContext(context) {
            // Unlimited capacity means a send never has to wait for buffer space while the channel
            // is open.
            val events = Channel<PublishEvents.Event>(Channel.UNLIMITED)
            val sink = PublishEvents(events)
            try {
                delegate.start(session, audioEnabled.value, sink)
                coroutineScope {
                    val collectorJob =
                        launch {
                            // StateFlow replays its current value to a new collector, so
                            // setAudioEnabled is first called with the same value start just
                            // received.
                            audioEnabled.collect { delegate.setAudioEnabled(it) }
                        }
                    awaitEnd(events, callbacks)
                    // StateFlow collection never completes on its own, so without this cancel
                    // coroutineScope would wait on the collector forever after Closed.
                    collectorJob.cancel()
                }
            } catch (cause: Throwable) {
                sink.detach()
                withContext(NonCancellable) {
                    delegate.stop()
                }
                // Rethrowing after teardown keeps cancellation and failure types visible to the
                // caller.
                throw cause
            }
            sink.detach()
            withContext(NonCancellable) {
                delegate.stop()
            }
        }
    }

    private suspend fun awaitEnd(
        events: Channel<PublishEvents.Event>,
        callbacks: PublishCallbacks,
    ) {
        // Re-build the watchdog window on every event that proves
        // liveness — entering Live resets it, and `Bitrate(n)` with
        // n > 0 also resets it. Once the window has elapsed with no
        // such event we throw `PublishFailedException("stalled")`.
        var lastProgress = timeSource.markNow()
        while (true) {
            // Bitrate(0) and timeouts leave the mark alone. For example, after 15s of only
            // Bitrate(0) events, the next wait is 5s.
            val remaining = STALL_TIMEOUT - lastProgress.elapsedNow()
            if (remaining <= Duration.ZERO) {
                // Thrown inside publish's try, so the delegate is still stopped.
                throw PublishFailedException(STALLED)
            }
            val event =
                select<PublishEvents.Event?> {
                    events.onReceive { it }
                    onTimeout(remaining) { null }
                }
            when (event) {
                // Timed out: the next iteration re-checks the remaining window.
                null -> {}
                PublishEvents.Event.Connected -> {
                    lastProgress = timeSource.markNow()
                    callbacks.onLive()
                }
                is PublishEvents.Event.Bitrate -> {
                    // Only positive values reset the window.
                    if (event.bitsPerSecond > 0L) {
                        lastProgress = timeSource.markNow()
                    }
                    callbacks.onBitrate(event.bitsPerSecond)
                }
                is PublishEvents.Event.Closed -> {
                    // A Closed event without an error ends normally, and publish then stops the
                    // delegate on the non-exceptional path.
                    event.error?.let { throw PublishFailedException(it) }
                    return
                }
                is PublishEvents.Event.Unavailable ->
                    throw PublisherUnavailableException(event.message)
                PublishEvents.Event.AuthFailed -> throw PublishAuthException()
            }
        }
    }

    /**
     * Failure type for paths that don't fit the
     * [PublishAuthException] / [PublisherUnavailableException]
     * cases, carrying [reason].
     */
    public class PublishFailedException(
        reason: String,
    ) : Exception(reason)

    public companion object {
        /**
         * How long [awaitEnd] waits without a liveness event before
         * declaring the publish stalled.
         */
        public val STALL_TIMEOUT = 20.seconds

        /**
         * Reason string the watchdog uses when it fires.
         */
        public const val STALLED = "stalled"
    }
}
