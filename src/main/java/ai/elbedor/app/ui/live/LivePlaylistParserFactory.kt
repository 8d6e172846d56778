/*
 * Wraps the Media3 HLS playlist parser factory so that every playlist is read fully as text,
 * rewritten, and only then handed to the default parser. Both factory overloads take the same path
 * through prepared.
 */
package ai.elbedor.app.ui.live

import ai.elbedor.shared.live.HlsLiveStart
import ai.elbedor.shared.live.HlsTargetDuration

import androidx.media3.exoplayer.hls.playlist.DefaultHlsPlaylistParserFactory
import androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist
import androidx.media3.exoplayer.hls.playlist.HlsMultivariantPlaylist
import androidx.media3.exoplayer.hls.playlist.HlsPlaylist
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistParserFactory
import androidx.media3.exoplayer.upstream.ParsingLoadable

/**
 * Feeds every upstream playlist through [HlsTargetDuration.normalize] and
 * [HlsLiveStart.anchor] *before* Media3 parses it. The parsing itself is
 * delegated to [DefaultHlsPlaylistParserFactory].
 */
internal class LivePlaylistParserFactory : HlsPlaylistParserFactory {
    private val delegate = DefaultHlsPlaylistParserFactory()

    /**
     * Used with no prior context; the overload below receives the multivariant and previous media
     * playlists. Both are wrapped the same way.
     */
    override fun createPlaylistParser(): ParsingLoadable.Parser<HlsPlaylist> = delegate.createPlaylistParser().prepared()

    override fun createPlaylistParser(
        multivariantPlaylist: HlsMultivariantPlaylist,
        previousMediaPlaylist: HlsMediaPlaylist?,
    ): ParsingLoadable.Parser<HlsPlaylist> =
        delegate.createPlaylistParser(multivariantPlaylist, previousMediaPlaylist).prepared()

    private fun ParsingLoadable.Parser<HlsPlaylist>.prepared(): ParsingLoadable.Parser<HlsPlaylist> =
        ParsingLoadable.Parser { uri, stream ->
            // Rewrite the playlist text, then hand it to the wrapped parser.
            val playlist = stream.readBytes().decodeToString()
            // normalize runs first and its output is anchored, so the anchoring sees the
            // normalized text.
            val healed = HlsLiveStart.anchor(
                HlsTargetDuration.normalize(playlist),
                secondsFromEnd = LIVE_START_SECONDS_FROM_END,
            )
            // parse is called on the wrapped default parser with the original uri.
            parse(uri, healed.toByteArray().inputStream())
        }
}
