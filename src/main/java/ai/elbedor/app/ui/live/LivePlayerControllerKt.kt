@file:JvmName("LivePlayerControllerKt")

package ai.elbedor.app.ui.live

import androidx.media3.common.Player
import androidx.media3.exoplayer.hls.HlsManifest

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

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
    // Catch-up is handled here by jumping to the default position; returning None keeps the
    // watchdog ticking.
    LiveCommand.CatchUp -> {
        player.seekToDefaultPosition()
        LiveCommand.None
    }
    else -> command
}

/**
 * Null until an HLS media playlist is loaded.
 */
private fun Player.liveEdge(): LiveEdge? =
    (currentManifest as? HlsManifest)?.mediaPlaylist?.let {
        liveEdge(currentPosition, duration, it.targetDurationUs)
    }
