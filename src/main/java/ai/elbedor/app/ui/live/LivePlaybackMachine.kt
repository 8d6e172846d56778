package ai.elbedor.app.ui.live

import ai.elbedor.shared.live.LivePlayback
import ai.elbedor.shared.live.ReconnectPolicy
import androidx.media3.common.C
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import kotlin.time.Duration
import kotlin.time.Duration.Companion.microseconds
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

/**
 * Drives the playback of a single live stream: it tells the player when to reconnect, when to
 * give up and when to snap back to the live edge. The host owns the player and reports the
 * observed state into it.
 *
 * @param onStatus told whenever the reported status changes, so the caller can mirror it into
 *   composition state.
 */
class LivePlaybackMachine(
    private val messages: LiveMessages,
    private val policy: ReconnectPolicy = ReconnectPolicy(),
    private val onStatus: (LiveStatus) -> Unit = {},
) {

    var status: LiveStatus = LiveStatus.Connecting
        private set(value) {
            field = value
            onStatus(value)
        }

    // Failed attempts since the last ready playback or reset; the retry delay is computed from it.
    private var attempt = 0
    private var reconnectPending = false

    private var lastDataAt: Duration = Duration.ZERO
    private var lastBuffered: Duration? = null
    private var lastCatchUpAt: Duration? = null

    /** Forget the failed attempts, as after a successful recovery or a fresh manual connect. */
    fun resetAttempts() {
        attempt = 0
    }

    fun onConnecting() {
        reconnectPending = false
        status = LiveStatus.Connecting
    }

    fun onNoStream() {
        status = LiveStatus.Unavailable(messages.unavailable)
    }

    /** A new player was built at [now]: give it a full window to send its first bytes. */
    fun onPlayerBuilt(now: Duration) {
        // Restarts the connect timeout, and clearing lastBuffered means the first tick cannot
        // count as a stall.
        lastDataAt = now
        lastBuffered = null
        lastCatchUpAt = null
    }

    /** Playback became ready at [now]. */
    fun onReady(now: Duration) {
        status = LiveStatus.Playing
        attempt = 0
        lastDataAt = now
    }

    fun onWaiting() {
        // Once playing, waiting alone never demotes the status; onTick decides whether buffering
        // has become a stall.
        if (status != LiveStatus.Playing) status = LiveStatus.Connecting
    }

    fun onEnded(): LiveCommand = fail(messages.stalled)

    /**
     * @param manifestDenied true when the server refused the live URL itself (a 401/403), so the
     *   reconnect asks for a fresh URL.
     */
    fun onError(manifestDenied: Boolean = false): LiveCommand =
        fail(messages.connectFailed, forceRefresh = manifestDenied)

    /**
     * Called on every playback tick while a stream runs. A stream whose buffer stops advancing for
     * too long is treated as failed and reconnected. While playing smoothly it also pulls the
     * player back to the edge when it has fallen too far behind.
     */
    fun onTick(
        now: Duration,
        isBuffering: Boolean,
        buffered: Duration,
        edge: LiveEdge? = null,
    ): LiveCommand {
        // Recorded before any early return, so each tick compares against the one just before it.
        val previous = lastBuffered
        lastBuffered = buffered

        if (status != LiveStatus.Playing) {
            // Still attempting to join: only an attempt that never connects is treated as a dead stream.
            return if (now - lastDataAt > CONNECT_TIMEOUT) fail(messages.connectFailed) else LiveCommand.None
        }

        // Only a buffer that fails to grow while buffering counts; the first tick after a new
        // player has no previous value.
        if (isBuffering && previous != null && buffered <= previous) {
            return if (now - lastDataAt > STALL_TIMEOUT) fail(messages.stalled) else LiveCommand.None
        }

        // Any progress pushes the stall deadline forward.
        lastDataAt = now
        // A buffer that is still growing is not a failure; only catch up while actually playing.
        return if (isBuffering) LiveCommand.None else catchUp(now, edge)
    }

    /**
     * An intentional jump to the edge. It does not count as a reconnect attempt.
     */
    private fun catchUp(now: Duration, edge: LiveEdge?): LiveCommand {
        edge ?: return LiveCommand.None
        // For a 6s target duration the limit is 4 + 12 + 2 = 18s; for 2s it is 10s, so the 12s
        // floor applies.
        if (edge.behind <= maxBehindEdge(edge.targetDuration)) return LiveCommand.None

        val last = lastCatchUpAt
        // A new player clears this cooldown.
        if (last != null && now - last < CATCH_UP_COOLDOWN) return LiveCommand.None
        lastCatchUpAt = now
        return LiveCommand.CatchUp
    }

    /**
     * Schedule a retry, or give up once the budget is spent.
     *
     * Guarded so that an error reported while a reconnect is still pending never stacks two
     * reconnects on the same stream.
     */
    private fun fail(reason: String, forceRefresh: Boolean = false): LiveCommand = when {
        // Cleared only by onConnecting, so further failures before the host reconnects return
        // None.
        reconnectPending -> LiveCommand.None
        !policy.canRetry(attempt) -> {
            status = LiveStatus.Unavailable(reason)
            LiveCommand.GiveUp
        }
        else -> {
            // Incremented before the delay is asked for, so the first reconnect uses delay(1)
            // while canRetry saw 0.
            attempt++
            reconnectPending = true
            status = LiveStatus.Reconnecting(attempt)
            LiveCommand.Reconnect(policy.delay(attempt), forceRefresh)
        }
    }

    companion object {
        /** Nothing moves for this long while connecting: the stream is not going to arrive. */
        val CONNECT_TIMEOUT = 20.seconds

        /** How far from the live end playback is placed. */
        val LIVE_START_FROM_END = 4.seconds

        /** The least distance behind the edge that triggers a catch-up. */
        val MAX_BEHIND_EDGE = 12.seconds

        /** Extra slack on top of the HLS target duration. */
        val CATCH_UP_MARGIN = 2.seconds

        /** Space out catch-up jumps so a broken source cannot thrash the player. */
        val CATCH_UP_COOLDOWN = 30.seconds

        /** How long a playing stream may buffer without progress before it is reconnected. */
        val STALL_TIMEOUT = 12.seconds

        /** The distance behind the edge that is tolerated for the given target duration. */
        fun maxBehindEdge(targetDuration: Duration): Duration =
            maxOf(MAX_BEHIND_EDGE, LIVE_START_FROM_END + targetDuration * 2 + CATCH_UP_MARGIN)
    }
}

private const val HTTP_UNAUTHORIZED = 401

private const val HTTP_FORBIDDEN = 403

private const val MAX_CAUSE_DEPTH = 16

fun liveEdge(positionMs: Long, windowDurationMs: Long, targetDurationUs: Long): LiveEdge? {
    // C.TIME_UNSET means the window or target duration is unknown; with no edge the machine never
    // catches up.
    if (windowDurationMs == C.TIME_UNSET || targetDurationUs == C.TIME_UNSET) return null
    // A 60000 ms window with position 45000 ms gives 15s behind.
    return LiveEdge(
        behind = (windowDurationMs - positionMs).milliseconds,
        targetDuration = targetDurationUs.microseconds,
    )
}

/**
 * The first 401/403 anywhere in the cause chain. Bounded so a cyclic cause chain cannot loop
 * forever.
 */
fun Throwable.accessDenial(): HttpDataSource.InvalidResponseCodeException? =
    generateSequence(this) { it.cause }
        .take(MAX_CAUSE_DEPTH)
        .filterIsInstance<HttpDataSource.InvalidResponseCodeException>()
        .firstOrNull { it.responseCode == HTTP_UNAUTHORIZED || it.responseCode == HTTP_FORBIDDEN }

/**
 * Whether a 401/403 in the cause chain came from a request that [LivePlayback.authorizes],
 * as opposed to one on another request.
 */
fun Throwable.deniesManifest(
    playback: LivePlayback,
    requestUrl: (DataSpec) -> String,
): Boolean {
    // Only the first 401/403 found is checked, even if a deeper one came from the manifest
    // request.
    val denial = accessDenial() ?: return false
    return playback.authorizes(requestUrl(denial.dataSpec))
}
