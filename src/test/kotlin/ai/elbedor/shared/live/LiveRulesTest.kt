/*
 * Checks three live-video rules on HLS playlist text and retry timing. HlsLiveStart.anchor adds a
 * start offset to media playlists, and HlsTargetDuration.normalize lowers the declared target
 * duration to fit the segments. ReconnectPolicy sets the pause before each reconnect and the retry
 * limit.
 */
package ai.elbedor.shared.live

import kotlin.time.Duration.Companion.seconds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LiveRulesTest {
    private val media = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:5.005,\nseg1.ts\n#EXTINF:4.0,\nseg2.ts\n"

    @Test
    fun startTagGoesRightAfterTheHeaderOfMediaPlaylistsOnly() {
        assertEquals(
            "#EXTM3U\n#EXT-X-START:TIME-OFFSET=-4\n#EXT-X-TARGETDURATION:10\n",
            HlsLiveStart.anchor("#EXTM3U\n#EXT-X-TARGETDURATION:10\n", 4),
        )
        // Leading spaces before #EXTM3U are allowed, and the playlist's CRLF endings carry over to
        // the inserted line.
        assertEquals(
            "  #EXTM3U\r\n#EXT-X-START:TIME-OFFSET=-4\r\n#EXTINF:2.0,\r\ns.ts\r\n",
            HlsLiveStart.anchor("  #EXTM3U\r\n#EXTINF:2.0,\r\ns.ts\r\n", 4),
        )
        // A master playlist, a playlist that already has a start tag and one without the #EXTM3U
        // header all stay as they are.
        val untouched = listOf(
            "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\nlow/index.m3u8\n",
            "#EXTM3U\n#EXT-X-START:TIME-OFFSET=-9\n#EXTINF:2.0,\ns.ts\n",
            "#EXTINF:2.0,\ns.ts\n",
        )
        untouched.forEach { assertEquals(it, HlsLiveStart.anchor(it, 4)) }
        // An offset of 0 is rejected with an exception.
        assertTrue(runCatching { HlsLiveStart.anchor(media, 0) }.isFailure)
    }

    @Test
    fun targetDurationIsOnlyEverLoweredToTheLongestSegment() {
        // The longest segment, 5.005 s, rounds up to 6, so a target of 10 is lowered to 6.
        assertEquals(media.replace("TARGETDURATION:10", "TARGETDURATION:6"), HlsTargetDuration.normalize(media))
        // A target of 5 is not raised to 6, a longest segment of 0 s lowers nothing, and playlists
        // without segments or without a target stay unchanged.
        val untouched = listOf(
            media.replace("TARGETDURATION:10", "TARGETDURATION:5"),
            "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:0,\ns.ts\n",
            "#EXTM3U\n#EXT-X-TARGETDURATION:4\n",
            "#EXTM3U\n#EXTINF:2.0,\ns.ts\n",
        )
        untouched.forEach { assertEquals(it, HlsTargetDuration.normalize(it)) }
    }

    @Test
    fun reconnectPausesDoubleUpToTheCapWithinFiveRetries() {
        val policy = ReconnectPolicy()
        // Attempts 0 and 1 both wait 1 s. After that each pause doubles up to the 30 s cap, which
        // attempt 40 still gets.
        assertEquals(listOf(1, 1, 2, 4, 8, 16, 30, 30).map { it.seconds }, listOf(0, 1, 2, 3, 4, 5, 6, 40).map(policy::delay))
        // Attempt 4 may still retry, and attempt 5 may not.
        assertTrue(policy.canRetry(4))
        assertFalse(policy.canRetry(5))
    }
}
