/*
 * Tests two request rules of the live player and its playlist parsing, all without a network.
 * withAuthorization adds the bearer header only to requests for the playback's own playlist, even
 * with a query string, but not to segments or another port. deniesManifest is true only for a 401
 * or 403 on that playlist. The parser from LivePlaylistParserFactory is fed a six-segment
 * playlist, and the test checks the target duration and start offset it reports.
 */
package ai.elbedor.app.ui.live

import ai.elbedor.shared.live.LivePlayback
import android.net.Uri
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveMediaSourceTest {
    private val playlist = "http://127.0.0.1:8080/live/11/index.m3u8"
    private val playback = LivePlayback(playlist, "token")

    private fun dataSpec(url: String) = DataSpec(Uri.parse(url))

    @Test
    fun bearerGoesToThePlaylistAloneAndItsRefusalAsksForAFreshToken() {
        val headers = mapOf("Authorization" to playback.authorization)
        // Returns the Authorization header left on the request after withAuthorization has handled
        // the given URL.
        fun authorization(url: String) = withAuthorization(playback, headers, dataSpec(url)).httpRequestHeaders["Authorization"]
        assertEquals("Bearer token", authorization("$playlist?_HLS_msn=7"))
        assertNull(authorization("http://127.0.0.1:8080/live/11/seg7.ts"))
        assertNull(authorization("http://127.0.0.1:8081/live/11/index.m3u8"))

        // Builds a playback error wrapping an IOException that wraps the HTTP status for url; the
        // lambda passed to deniesManifest gives the URL of the refused request.
        fun refused(code: Int, url: String) = PlaybackException(
            "load failed",
            IOException(HttpDataSource.InvalidResponseCodeException(code, null, null, emptyMap(), dataSpec(url), ByteArray(0))),
            PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS,
        ).deniesManifest(playback) { it.uri.toString() }
        assertTrue(refused(401, playlist))
        assertTrue(refused(403, playlist))
        assertFalse(refused(404, playlist))
        // A 403 on a segment does not count as a refused playlist.
        assertFalse(refused(403, "http://127.0.0.1:8080/live/11/seg7.ts"))
    }

    @Test
    fun playlistsStartFourSecondsFromTheEndWithTheSegmentsTargetDuration() {
        // Segments 5 to 10, each 2.005 s long, 12.03 s in total, with a declared target of 10 s.
        val text = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:5\n" +
            (5..10).joinToString("") { "#EXTINF:2.005,\nseg$it.ts\n" }
        val parsed = LivePlaylistParserFactory().createPlaylistParser()
            .parse(Uri.parse(playlist), text.byteInputStream()) as HlsMediaPlaylist
        // The parsed target is 3 s, not the 10 s the tag declares.
        assertEquals(3_000_000L, parsed.targetDurationUs)
        // Playback starts 4 s before the end of the playlist.
        assertEquals(parsed.durationUs - 4_000_000L, parsed.startOffsetUs)
    }
}
