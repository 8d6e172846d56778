// Part of the stand-in for RootEncoder's RTMP client (not served by any registry): the RTMP chunk
// stream. The writer sends each message with a fmt 0 header followed by fmt 3 continuation chunks;
// the reader reassembles messages from chunks of fmt 0-3 and follows the peer's chunk size. The
// server stand-in's RTMPS ingest (stubs/elbedorserver/Rtmp.kt) uses both too.
package com.pedro.library.rtmp

import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

internal object MessageType {
    const val SET_CHUNK_SIZE = 1
    const val ABORT = 2
    const val ACKNOWLEDGEMENT = 3
    const val USER_CONTROL = 4
    const val WINDOW_ACK_SIZE = 5
    const val SET_PEER_BANDWIDTH = 6
    const val AUDIO = 8
    const val VIDEO = 9
    const val DATA_AMF3 = 15
    const val COMMAND_AMF3 = 17
    const val DATA_AMF0 = 18
    const val COMMAND_AMF0 = 20
}

internal class RtmpMessage(val type: Int, val streamId: Int, val timestamp: Long, val payload: ByteArray)

internal class ChunkWriter(private val out: OutputStream) {
    private var chunkSize = 128

    /** Sends Set Chunk Size and uses [size] for every later message. */
    @Synchronized
    fun setChunkSize(size: Int) {
        write(2, MessageType.SET_CHUNK_SIZE, 0, 0, int32(size and 0x7FFFFFFF))
        chunkSize = size
    }

    @Synchronized
    fun write(csid: Int, type: Int, streamId: Int, timestamp: Long, payload: ByteArray) {
        // RTMP chunk stream ids run from 2 to 65599, ids above 63 taking a two- or three-byte
        // basic header that ChunkReader decodes; this writer emits only the one-byte form and
        // rejects any other id.
        require(csid in 2..63) { "chunk stream id $csid" }
        val ts = timestamp and 0xFFFFFFFFL
        val extended = ts >= 0xFFFFFF
        val buf = ByteArrayOutputStream(payload.size + 16 + payload.size / chunkSize * 5)
        buf.write(csid) // fmt 0
        int24(buf, if (extended) 0xFFFFFF else ts.toInt())
        int24(buf, payload.size)
        buf.write(type)
        buf.write(streamId and 0xFF)
        buf.write((streamId shr 8) and 0xFF)
        buf.write((streamId shr 16) and 0xFF)
        buf.write((streamId shr 24) and 0xFF)
        if (extended) buf.write(int32(ts.toInt()))
        var pos = 0
        while (true) {
            val n = minOf(chunkSize, payload.size - pos)
            buf.write(payload, pos, n)
            pos += n
            if (pos >= payload.size) break
            buf.write(0xC0 or csid) // fmt 3 continuation
            if (extended) buf.write(int32(ts.toInt()))
        }
        out.write(buf.toByteArray())
        out.flush()
    }

    companion object {
        fun int32(v: Int) = byteArrayOf((v ushr 24).toByte(), (v ushr 16).toByte(), (v ushr 8).toByte(), v.toByte())

        private fun int24(buf: ByteArrayOutputStream, v: Int) {
            buf.write((v shr 16) and 0xFF)
            buf.write((v shr 8) and 0xFF)
            buf.write(v and 0xFF)
        }
    }
}

internal class ChunkReader(private val input: InputStream) {
    private class ChunkStream {
        var timestamp = 0L
        var delta = 0L
        var length = 0
        var type = 0
        var streamId = 0
        var extended = false
        var partial: ByteArrayOutputStream? = null
    }

    private val streams = HashMap<Int, ChunkStream>()
    private var chunkSize = 128

    /** Reads chunks until a whole message is in; Set Chunk Size and Abort are applied here. */
    fun read(): RtmpMessage {
        while (true) {
            val message = readChunk() ?: continue
            when (message.type) {
                MessageType.SET_CHUNK_SIZE -> chunkSize = (uint(message.payload, 0, 4).toInt() and 0x7FFFFFFF).coerceAtLeast(1)
                MessageType.ABORT -> streams[uint(message.payload, 0, 4).toInt()]?.partial = null
                else -> return message
            }
        }
    }

    private fun readChunk(): RtmpMessage? {
        val first = byte()
        val fmt = first shr 6
        val csid = when (val low = first and 0x3F) {
            0 -> 64 + byte()
            1 -> 64 + byte() + byte() * 256
            else -> low
        }
        val cs = streams.getOrPut(csid) { ChunkStream() }
        val starting = cs.partial == null
        if (fmt == 3) {
            if (cs.extended) bytes(4)
            if (starting) cs.timestamp += cs.delta
        } else {
            var time = uint(bytes(3), 0, 3)
            if (fmt <= 1) {
                cs.length = uint(bytes(3), 0, 3).toInt()
                cs.type = byte()
            }
            if (fmt == 0) cs.streamId = bytes(4).let { b -> (0..3).sumOf { (b[it].toInt() and 0xFF) shl (8 * it) } }
            cs.extended = time == 0xFFFFFFL
            if (cs.extended) time = uint(bytes(4), 0, 4)
            if (fmt == 0) {
                cs.timestamp = time
                cs.delta = 0
            } else {
                cs.delta = time
                cs.timestamp += time
            }
        }
        val partial = cs.partial ?: ByteArrayOutputStream(cs.length).also { cs.partial = it }
        val n = minOf(chunkSize, cs.length - partial.size())
        partial.write(bytes(n))
        if (partial.size() < cs.length) return null
        cs.partial = null
        return RtmpMessage(cs.type, cs.streamId, cs.timestamp, partial.toByteArray())
    }

    private fun byte(): Int {
        val b = input.read()
        if (b < 0) throw EOFException("connection closed by the server")
        return b
    }

    private fun bytes(n: Int): ByteArray {
        val b = ByteArray(n)
        var read = 0
        while (read < n) {
            val r = input.read(b, read, n - read)
            if (r < 0) throw EOFException("connection closed by the server")
            read += r
        }
        return b
    }

    companion object {
        fun uint(b: ByteArray, offset: Int, n: Int): Long {
            if (b.size < offset + n) throw IOException("short RTMP field")
            var v = 0L
            for (i in 0 until n) v = (v shl 8) or (b[offset + i].toLong() and 0xFF)
            return v
        }
    }
}
