/*
 * Builds the HLS media source for a live camera. Each HTTP request passes through a resolving data
 * source that adds the Authorization header when the playback accepts the request URI. The media
 * item's live configuration lets the player speed up to catch the live edge. The source uses a
 * custom playlist parser and Media3's default playlist tracker with a longer stuck-playlist
 * threshold.
 */
package ai.elbedor.app.ui.live

import ai.elbedor.shared.live.LivePlayback

import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.exoplayer.hls.HlsDataSourceFactory
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.hls.playlist.DefaultHlsPlaylistTracker
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistParserFactory
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistTracker
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.upstream.CmcdConfiguration
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

private const val AUTHORIZATION_HEADER = "Authorization"

/**
 * A minimum of 1.0 means the player never plays slower than real time to keep its live offset.
 */
private const val LIVE_MIN_PLAYBACK_SPEED = 1.0f

/**
 * Playback may run up to 10% faster than real time to close the gap to the live edge.
 */
private const val LIVE_MAX_PLAYBACK_SPEED = 1.1f

/** Playlist wall time without a change, in target durations, after which delivery counts as stuck. */
private const val PLAYLIST_STUCK_TARGET_DURATIONS = 12.0

/** [LivePlaybackMachine.LIVE_START_FROM_END] in whole seconds. */
internal val LIVE_START_SECONDS_FROM_END = LivePlaybackMachine.LIVE_START_FROM_END.inWholeSeconds.toInt()

/**
 * [HlsMediaSource] for the playback URL, adding [LivePlayback.authorization] as the
 * Authorization header only to requests that [LivePlayback.authorizes].
 */
fun liveMediaSource(playback: LivePlayback): MediaSource {
    // Built once from the playback's current authorization and reused for every request this
    // source makes.
    val authorization = mapOf(AUTHORIZATION_HEADER to playback.authorization)
    // The lambda runs for each request before it opens, so playlist and segment requests are
    // checked one by one.
    val dataSource = ResolvingDataSource.Factory(DefaultHttpDataSource.Factory()) { dataSpec ->
        withAuthorization(playback, authorization, dataSpec)
    }
    val live = MediaItem.LiveConfiguration.Builder()
        .setMinPlaybackSpeed(LIVE_MIN_PLAYBACK_SPEED)
        .setMaxPlaybackSpeed(LIVE_MAX_PLAYBACK_SPEED)
        .build()
    // The explicit M3U8 MIME type selects HLS even when the URL has no playlist extension.
    val item = MediaItem.Builder()
        .setUri(playback.url)
        .setMimeType(MimeTypes.APPLICATION_M3U8)
        .setLiveConfiguration(live)
        .build()
    return HlsMediaSource.Factory(dataSource)
        .setPlaylistParserFactory(LivePlaylistParserFactory())
        .setPlaylistTrackerFactory(::liveMediaSourceTracker)
        .createMediaSource(item)
}

/** Media3's default playlist tracker with [PLAYLIST_STUCK_TARGET_DURATIONS] as the stuck-playlist threshold. */
private fun liveMediaSourceTracker(
    dataSourceFactory: HlsDataSourceFactory,
    loadErrorHandlingPolicy: LoadErrorHandlingPolicy,
    playlistParserFactory: HlsPlaylistParserFactory,
    cmcdConfiguration: CmcdConfiguration?,
): HlsPlaylistTracker {
    // With a 2 s target duration, the playlist counts as stuck after 24 s without a change.
    return DefaultHlsPlaylistTracker(
        dataSourceFactory,
        loadErrorHandlingPolicy,
        playlistParserFactory,
        cmcdConfiguration,
        PLAYLIST_STUCK_TARGET_DURATIONS,
    )
}

internal fun withAuthorization(
    playback: LivePlayback,
    authorization: Map<String, String>,
    dataSpec: DataSpec,
): DataSpec =
    if (playback.authorizes(dataSpec.uri.toString())) {
        // The header is merged into any headers the request already has.
        dataSpec.withAdditionalHeaders(authorization)
    } else {
        // URIs the playback does not authorize are requested without the token.
        dataSpec
    }
