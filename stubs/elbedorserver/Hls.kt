// Stand-in for the Elbedor server (not part of the app): the live HLS stream of a camera. A live
// media playlist that gains a segment every target duration (its window and media sequence follow
// the wall clock), and MPEG-TS segments made here: PAT, PMT and one AAC (ADTS) audio stream of
// silent frames, 48 kHz mono, with PTS running on from segment to segment.
package elbedorserver

object Hls {
    const val SAMPLE_RATE = 48_000
    private const val SAMPLES_PER_FRAME = 1024
    private const val PTS_PER_FRAME = 90_000L * SAMPLES_PER_FRAME / SAMPLE_RATE // 1920
    private const val PTS_START = 900_000L // the stream's first frame at 10 s
    private const val PMT_PID = 0x1000
    private const val AUDIO_PID = 0x100
    private const val TS_PACKET = 188

    /** A raw AAC-LC mono frame of silence: SCE, max_sfb 0, no spectral data, END. */
    private val SILENT_AAC = byteArrayOf(0x01, 0x40, 0x20, 0x07)

    /** The segments the playlist shows at [nowMillis]: the last [window] complete ones. */
    fun window(nowMillis: Long, startedAtMillis: Long, targetSeconds: Int, window: Int): LongRange {
        // The stream is taken to have started a full window before the server, so a playlist
        // fetched right after start already has [window] segments.
        val streamStart = startedAtMillis - window.toLong() * targetSeconds * 1000
        val done = (nowMillis - streamStart) / (targetSeconds * 1000L) - 1
        return (done - window + 1).coerceAtLeast(0)..done
    }

    fun playlist(segments: LongRange, targetSeconds: Int): String = buildString {
        append("#EXTM3U\n")
        append("#EXT-X-VERSION:3\n")
        append("#EXT-X-TARGETDURATION:").append(targetSeconds).append('\n')
        append("#EXT-X-MEDIA-SEQUENCE:").append(segments.first).append('\n')
        for (n in segments) {
            val frames = firstFrame(n + 1, targetSeconds) - firstFrame(n, targetSeconds)
            val seconds = frames * SAMPLES_PER_FRAME.toDouble() / SAMPLE_RATE
            append("#EXTINF:").append(String.format(java.util.Locale.ROOT, "%.5f", seconds)).append(",\n")
            append("seg").append(n).append(".ts\n")
        }
    }

    /** Index of the first audio frame of segment [n] (frames are split by time, not evenly). */
    private fun firstFrame(n: Long, targetSeconds: Int): Long {
        val samples = n * targetSeconds * SAMPLE_RATE
        return (samples + SAMPLES_PER_FRAME - 1) / SAMPLES_PER_FRAME
    }

    /** The MPEG-TS bytes of segment [n]. */
    fun segment(n: Long, targetSeconds: Int): ByteArray {
        val first = firstFrame(n, targetSeconds)
        val end = firstFrame(n + 1, targetSeconds)
        val out = java.io.ByteArrayOutputStream(((end - first) + 2).toInt() * TS_PACKET)
        val tableCounter = (n and 0xF).toInt()
        out.write(psiPacket(0, pat(), tableCounter))
        out.write(psiPacket(PMT_PID, pmt(), tableCounter))
        for (frame in first until end) {
            out.write(audioPacket(frame))
        }
        return out.toByteArray()
    }

    private fun adts(payload: ByteArray): ByteArray {
        val length = payload.size + 7
        val header = byteArrayOf(
            0xFF.toByte(),
            0xF1.toByte(), // MPEG-4, layer 0, no CRC
            ((1 shl 6) or (3 shl 2) or 0).toByte(), // AAC LC (profile 1), 48 kHz (index 3), channel bits 0
            ((1 shl 6) or ((length shr 11) and 0x3)).toByte(), // mono, frame length high bits
            ((length shr 3) and 0xFF).toByte(),
            (((length and 0x7) shl 5) or 0x1F).toByte(), // buffer fullness 0x7FF (variable)
            0xFC.toByte(), // buffer fullness low bits, one raw data block
        )
        return header + payload
    }

    private fun pes(pts: Long, payload: ByteArray): ByteArray {
        val length = 3 + 5 + payload.size
        val header = byteArrayOf(
            0, 0, 1, 0xC0.toByte(),
            ((length shr 8) and 0xFF).toByte(), (length and 0xFF).toByte(),
            0x80.toByte(), 0x80.toByte(), 5,
            (0x21 or (((pts shr 30) and 0x7).toInt() shl 1)).toByte(),
            ((pts shr 22) and 0xFF).toByte(),
            ((((pts shr 15) and 0x7F).toInt() shl 1) or 1).toByte(),
            ((pts shr 7) and 0xFF).toByte(),
            (((pts and 0x7F).toInt() shl 1) or 1).toByte(),
        )
        return header + payload
    }

    /** One frame as one PES in one TS packet, with PCR and random access set. */
    private fun audioPacket(frame: Long): ByteArray {
        val pts = (PTS_START + frame * PTS_PER_FRAME) and 0x1FFFFFFFFL
        val payload = pes(pts, adts(SILENT_AAC))
        val packet = ByteArray(TS_PACKET) { 0xFF.toByte() }
        packet[0] = 0x47
        packet[1] = (0x40 or (AUDIO_PID shr 8)).toByte()
        packet[2] = (AUDIO_PID and 0xFF).toByte()
        packet[3] = (0x30 or (frame and 0xF).toInt()).toByte() // adaptation field + payload
        val adaptationLength = TS_PACKET - 4 - 1 - payload.size
        packet[4] = adaptationLength.toByte()
        packet[5] = 0x50 // random access, PCR
        val pcr = pts
        packet[6] = (pcr shr 25).toByte()
        packet[7] = (pcr shr 17).toByte()
        packet[8] = (pcr shr 9).toByte()
        packet[9] = (pcr shr 1).toByte()
        packet[10] = (((pcr and 1).toInt() shl 7) or 0x7E).toByte()
        packet[11] = 0
        // packet[12 until 5 + adaptationLength] stays 0xFF stuffing
        payload.copyInto(packet, 5 + adaptationLength)
        return packet
    }

    private fun pat(): ByteArray = section(
        0x00,
        byteArrayOf(0x00, 0x01, 0xC1.toByte(), 0x00, 0x00, 0x00, 0x01, (0xE0 or (PMT_PID shr 8)).toByte(), (PMT_PID and 0xFF).toByte()),
    )

    private fun pmt(): ByteArray = section(
        0x02,
        byteArrayOf(
            0x00, 0x01, 0xC1.toByte(), 0x00, 0x00,
            (0xE0 or (AUDIO_PID shr 8)).toByte(), (AUDIO_PID and 0xFF).toByte(), // PCR PID
            0xF0.toByte(), 0x00, // no program info
            0x0F, (0xE0 or (AUDIO_PID shr 8)).toByte(), (AUDIO_PID and 0xFF).toByte(), 0xF0.toByte(), 0x00, // ADTS AAC
        ),
    )

    /** A PSI section: table id, syntax bit, length, [body] (from table id extension on) and CRC. */
    private fun section(tableId: Int, body: ByteArray): ByteArray {
        val length = body.size + 4
        val head = byteArrayOf(tableId.toByte(), (0xB0 or (length shr 8)).toByte(), (length and 0xFF).toByte())
        val withoutCrc = head + body
        val crc = crc32Mpeg(withoutCrc)
        return withoutCrc + byteArrayOf((crc shr 24).toByte(), (crc shr 16).toByte(), (crc shr 8).toByte(), crc.toByte())
    }

    private fun psiPacket(pid: Int, section: ByteArray, counter: Int): ByteArray {
        val packet = ByteArray(TS_PACKET) { 0xFF.toByte() }
        packet[0] = 0x47
        packet[1] = (0x40 or (pid shr 8)).toByte()
        packet[2] = (pid and 0xFF).toByte()
        packet[3] = (0x10 or counter).toByte()
        packet[4] = 0 // pointer field
        section.copyInto(packet, 5)
        return packet
    }

    fun crc32Mpeg(bytes: ByteArray): Int {
        var crc = -1
        for (b in bytes) {
            crc = crc xor ((b.toInt() and 0xFF) shl 24)
            repeat(8) {
                crc = if (crc < 0) (crc shl 1) xor 0x04C11DB7 else crc shl 1
            }
        }
        return crc
    }
}
