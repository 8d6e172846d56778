/*
 * Runs one live stream at a time. restart asynchronously obtains a LivePlayback, build creates an
 * ExoPlayer whose callbacks and a three-second watchdog report to the machine, and execute carries
 * out the machine's commands by tearing down and, for Reconnect, scheduling a delayed restart. The
 * three jobs and the player are shared state: every path calls teardown before a new player
 * exists, so at most one player and one watchdog are live. The watch extension turns player
 * readings into a tick and handles CatchUp in place by seeking.
 */
package ai.elbedor.app.ui.live

import ai.elbedor.shared.live.LivePlayback
import ai.elbedor.shared.live.ReconnectPolicy

import android.content.Context
import android.os.SystemClock

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsManifest

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Owns the live ExoPlayer and its reconnect/watchdog loop. It builds players,
 * feeds ExoPlayer callbacks and the watchdog tick into [LivePlaybackMachine],
 * carries out the returned commands, and exposes observable state for the UI.
 */
class LivePlayerController(
    private val context: Context,
    private val scope: CoroutineScope,
    messages: LiveMessages,
    private val buildPlayback: suspend (forceRefresh: Boolean) -> LivePlayback?,
    policy: ReconnectPolicy = ReconnectPolicy(),
    private val now: () -> Duration = { SystemClock.elapsedRealtime().milliseconds },
) {
    // Each job is replaced on its next launch and cancelled by stop, so every field names at most
    // one pending build, reconnect or watchdog.
    private var buildJob: Job? = null
    private var reconnectJob: Job? = null
    private var watchdogJob: Job? = null

    var player: ExoPlayer? by mutableStateOf(null)
        private set
    var status: LiveStatus by mutableStateOf(LiveStatus.Connecting)
        private set
    var isPlaying: Boolean by mutableStateOf(false)
        private set

    // Status comes only from the machine. isPlaying is cleared whenever the status leaves Playing,
    // while only the player listener can set it back to true.
    private val machine =
        LivePlaybackMachine(messages, policy) { status ->
            this.status = status
            if (status != LiveStatus.Playing) isPlaying = false
        }

    /** First start. No-op while a player exists or a build or a reconnect is in flight. */
    fun start() {
        if (player != null || buildJob?.isActive == true || reconnectJob?.isActive == true) return
        machine.resetAttempts()
        restart(forceRefresh = false)
    }

    /** User-driven retry: a fresh reconnect budget and an immediate rebuild. */
    fun retry() {
        // Cancelled first, so a reconnect already waiting out its pause cannot trigger a second
        // restart after this immediate one.
        reconnectJob?.cancel()
        reconnectJob = null
        machine.resetAttempts()
        restart(forceRefresh = false)
    }

    // The build and reconnect jobs are cancelled before teardown, so neither can create a new
    // player after stop returns.
    fun stop() {
        reconnectJob?.cancel()
        reconnectJob = null
        buildJob?.cancel()
        buildJob = null
        teardown()
    }

    private fun restart(forceRefresh: Boolean) {
        // Cancelling the previous build stops a slower, older buildPlayback result from installing
        // a player over this one.
        buildJob?.cancel()
        teardown()
        machine.onConnecting()
        buildJob = scope.launch {
            val playback = buildPlayback(forceRefresh)
            // If stop or another restart cancelled this job while buildPlayback ran, this throws
            // instead of using the stale result.
            ensureActive()
            if (playback == null) machine.onNoStream() else build(playback)
        }
    }

    private fun build(playback: LivePlayback) {
        // Clears any player a concurrent path installed, keeping a single player.
        teardown()
        val exo = ExoPlayer.Builder(context).build()
        exo.addListener(
            object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    // A released player may still deliver callbacks; this identity check drops any
                    // event that does not come from the current player.
                    if (player !== exo) return
                    when (playbackState) {
                        Player.STATE_READY -> machine.onReady(now())
                        // Only ended and error events can yield a command to execute; ready and
                        // other states just update the machine.
                        Player.STATE_ENDED -> execute(machine.onEnded())
                        else -> machine.onWaiting()
                    }
                }

                override fun onPlayerError(error: PlaybackException) {
                    if (player !== exo) return
                    val deniesManifest = error.deniesManifest(playback) { it.uri.toString() }
                    execute(machine.onError(deniesManifest))
                }

                override fun onIsPlayingChanged(value: Boolean) {
                    if (player !== exo) return
                    // A false value is ignored here; isPlaying drops through the status callback
                    // or teardown instead.
                    if (value) isPlaying = true
                }
            },
        )
        exo.setMediaSource(liveMediaSource(playback))
        exo.playWhenReady = true
        // Assigned before prepare so that the identity checks in the listener accept events caused
        // by preparing.
        player = exo
        machine.onPlayerBuilt(now())
        exo.prepare()
        startWatchdog(exo)
    }

    private fun startWatchdog(exo: ExoPlayer) {
        watchdogJob?.cancel()
        watchdogJob =
            scope.launch {
                while (isActive) {
                    delay(WATCHDOG_TICK)
                    val command = machine.watch(exo, now())
                    if (command != LiveCommand.None) {
                        // execute tears down, which cancels this very watchdog job, so the loop
                        // exits right after.
                        execute(command)
                        return@launch
                    }
                }
            }
    }

    private fun execute(command: LiveCommand) {
        if (command == LiveCommand.None) return
        teardown() // kill the watchdog + player before any restart timing
        // Any other non-None command leaves no player and no scheduled rebuild until start or
        // retry is called.
        if (command is LiveCommand.Reconnect) {
            reconnectJob = scope.launch {
                delay(command.pause)
                // Cleared before restarting, so the job no longer counts as a pending reconnect
                // once the rebuild begins.
                reconnectJob = null
                restart(command.forceRefresh)
            }
        }
    }

    // Does nothing harmful when nothing is running, so callers invoke it freely before every
    // rebuild.
    private fun teardown() {
        watchdogJob?.cancel()
        watchdogJob = null
        player?.release()
        player = null
        isPlaying = false
    }

    companion object {
        private val WATCHDOG_TICK = 3.seconds
    }
}

/**
 * Feeds one watchdog tick read from the player into the machine; a catch-up
 * command is handled here by seeking to the default position.
 */
fun LivePlaybackMachine.watch(player: Player, now: Duration): LiveCommand = when (
    val command =
        onTick(
            now = now,
            isBuffering = player.playbackState == Player.STATE_BUFFERING,
            buffered = player.totalBufferedDuration.milliseconds,
            edge = player.liveEdge(),
        )
) {
    // Catching up stays inside the watchdog. The seek moves to the live default position, and
    // returning None keeps the player and the watchdog alive.
    LiveCommand.CatchUp -> {
        player.seekToDefaultPosition()
        LiveCommand.None
    }
    else -> command
}

/**
 * Null when the manifest is not HLS or has no media playlist, so onTick receives no edge. The
 * target duration is passed in microseconds.
 */
private fun Player.liveEdge(): LiveEdge? =
    (currentManifest as? HlsManifest)?.mediaPlaylist?.let {
        liveEdge(currentPosition, duration, it.targetDurationUs)
    }
