// Part of the stand-in for RootEncoder's RTMP client (not served by any registry): one publish
// over a real TCP/TLS socket. Handshake, connect / createStream / publish, then metadata and
// synthetic audio and video messages of the prepared size, rate and bitrate, with what was really
// sent reported every second.
package com.pedro.library.rtmp

import com.pedro.common.ConnectChecker
import com.pedro.encoder.input.sources.audio.AudioSource
import com.pedro.encoder.input.sources.video.VideoSource
import com.pedro.library.util.FpsListener
import com.pedro.library.util.streamclient.RtmpStreamClient
import com.pedro.library.view.GlStreamInterface
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread

/** What prepareVideo / prepareAudio / setVideoBitrateOnFly / setOrientation set. */
internal class MediaSettings {
    @Volatile var width = 0
    @Volatile var height = 0
    @Volatile var fps = 30
    @Volatile var iFrameInterval = 2
    @Volatile var rotation = 0
    @Volatile var orientation = 0
    @Volatile var videoBitrate = 0
    @Volatile var sampleRate = 44_100
    @Volatile var stereo = false
    @Volatile var audioBitrate = 0
    @Volatile var audioPrepared = false
}

/** rtmp[s]://host[:port]/app/streamName */
internal class RtmpEndpoint(val tls: Boolean, val host: String, val port: Int, val app: String, val streamName: String, val tcUrl: String) {
    companion object {
        fun parse(url: String): RtmpEndpoint? {
            val scheme = url.substringBefore("://", "").lowercase()
            val tls = when (scheme) {
                "rtmp" -> false
                "rtmps" -> true
                else -> return null
            }
            val rest = url.substringAfter("://")
            val slash = rest.indexOf('/')
            if (slash <= 0) return null
            // Any user:password before the @ is dropped here and never sent, so connect carries no
            // credentials and an authmod challenge ends in onAuthError; RootEncoder instead
            // answers such a challenge with the user and password it was given.
            val authority = rest.substring(0, slash).substringAfterLast('@')
            val host: String
            val portText: String?
            if (authority.startsWith("[")) {
                val end = authority.indexOf(']')
                if (end < 0) return null
                host = authority.substring(1, end)
                portText = authority.substring(end + 1).takeIf { it.isNotEmpty() }?.removePrefix(":")
            } else {
                host = authority.substringBefore(':')
                portText = if (':' in authority) authority.substringAfter(':') else null
            }
            val port = if (portText == null) (if (tls) 443 else 1935) else portText.toIntOrNull() ?: return null
            val path = rest.substring(slash + 1)
            val app = path.substringBefore('/')
            val name = path.substringAfter('/', "")
            if (host.isEmpty() || port !in 1..65535 || app.isEmpty() || name.isEmpty()) return null
            return RtmpEndpoint(tls, host, port, app, name, "$scheme://$authority/$app")
        }
    }
}

internal class RtmpSession(
    private val url: String,
    private val checker: ConnectChecker,
    private val client: RtmpStreamClient,
    private val media: MediaSettings,
    private val video: VideoSource,
    private val audio: AudioSource,
    private val gl: GlStreamInterface,
    private val fpsListener: () -> FpsListener.Callback?,
) {
    private class AuthRejected(message: String) : IOException(message)

    @Volatile private var stopped = false
    private val ended = AtomicBoolean(false)
    private val disconnectReported = AtomicBoolean(false)
    @Volatile private var live = false
    @Volatile private var rawSocket: Socket? = null
    @Volatile private var socket: Socket? = null
    @Volatile private var writer: ChunkWriter? = null
    private lateinit var reader: ChunkReader
    private val bytesOut = AtomicLong()
    private val bytesIn = AtomicLong()
    private var ackWindow = 0L
    private var lastAck = 0L
    private var streamId = 0
    private var lastCommand = "connect"
    @Volatile private var endpoint: RtmpEndpoint? = null

    /** True from start until stop, a failure or a disconnect. */
    val isActive: Boolean get() = !stopped && !ended.get()

    fun start() {
        thread(name = "rtmp-session", isDaemon = true) { run() }
    }

    /** Ends the publish: deleteStream, close the socket, then onDisconnect (once). */
    fun stop() {
        if (stopped) return
        stopped = true
        thread(name = "rtmp-close", isDaemon = true) {
            // A write blocked on a full socket buffer must not hold the teardown.
            val watchdog = thread(isDaemon = true) {
                try {
                    Thread.sleep(1_000)
                    closeSocket()
                } catch (_: InterruptedException) {
                }
            }
            try {
                val w = writer
                if (live && w != null) {
                    w.write(CSID_COMMAND, MessageType.COMMAND_AMF0, 0, 0, Amf0.encode("FCUnpublish", 6.0, null, streamName()))
                    w.write(CSID_COMMAND, MessageType.COMMAND_AMF0, 0, 0, Amf0.encode("deleteStream", 7.0, null, streamId.toDouble()))
                }
            } catch (_: Exception) {
            }
            closeSocket()
            watchdog.interrupt()
            if (disconnectReported.compareAndSet(false, true)) checker.onDisconnect()
        }
    }

    private fun streamName() = endpoint?.streamName ?: ""

    private fun run() {
        checker.onConnectionStarted(url)
        val ep = RtmpEndpoint.parse(url)
            ?: return fail("Endpoint malformed, should be: rtmp[s]://host[:port]/app/streamName")
        endpoint = ep
        try {
            open(ep)
            negotiate(ep)
        } catch (e: AuthRejected) {
            if (!stopped && ended.compareAndSet(false, true)) {
                closeSocket()
                checker.onAuthError()
            }
            return
        } catch (e: SocketTimeoutException) {
            return fail("Connection timed out: ${e.message}")
        } catch (e: Exception) {
            return fail(e.message ?: e.javaClass.simpleName)
        }
        if (stopped) return
        live = true
        checker.onConnectionSuccess()
        try {
            socket?.soTimeout = 0
            thread(name = "rtmp-reader", isDaemon = true) { readLoop() }
            sendLoop()
        } catch (e: Exception) {
            disconnected()
        }
    }

    private fun fail(reason: String) {
        if (stopped || !ended.compareAndSet(false, true)) return
        closeSocket()
        checker.onConnectionFailed(reason)
    }

    private fun disconnected() {
        if (stopped || !ended.compareAndSet(false, true)) return
        closeSocket()
        if (disconnectReported.compareAndSet(false, true)) checker.onDisconnect()
    }

    private fun closeSocket() {
        try {
            socket?.close()
        } catch (_: IOException) {
        }
        try {
            rawSocket?.close()
        } catch (_: IOException) {
        }
    }

    private fun open(ep: RtmpEndpoint) {
        // This is always a plain java.net Socket, wrapped in an SSLSocket for rtmps, whatever
        // SocketType the stream client holds; RootEncoder picks its socket implementation from
        // that setting.
        val raw = Socket()
        rawSocket = raw
        if (stopped) throw IOException("stopped")
        raw.connect(InetSocketAddress(ep.host, ep.port), CONNECT_TIMEOUT_MS)
        raw.soTimeout = SETUP_TIMEOUT_MS
        raw.tcpNoDelay = true
        val s = if (ep.tls) {
            val ssl = SSLContext.getDefault().socketFactory.createSocket(raw, ep.host, ep.port, true) as SSLSocket
            if (client.verifyTlsHost) {
                val params = ssl.sslParameters
                params.endpointIdentificationAlgorithm = "HTTPS"
                ssl.sslParameters = params
            }
            ssl.startHandshake()
            ssl
        } else {
            raw
        }
        socket = s
        val out = CountingOutput(s.getOutputStream(), bytesOut)
        val input = CountingInput(s.getInputStream().buffered(), bytesIn)

        val c1 = ByteArray(HANDSHAKE_SIZE)
        SecureRandom().nextBytes(c1)
        System.arraycopy(ChunkWriter.int32(0), 0, c1, 0, 4)
        System.arraycopy(ChunkWriter.int32(0), 0, c1, 4, 4)
        out.write(byteArrayOf(RTMP_VERSION.toByte()) + c1)
        out.flush()
        val s0 = input.read()
        if (s0 != RTMP_VERSION) throw IOException("RTMP handshake failed: server version $s0")
        val s1 = readFully(input, HANDSHAKE_SIZE)
        System.arraycopy(ChunkWriter.int32(0), 0, s1, 4, 4) // C2 = S1 with our read time
        out.write(s1)
        out.flush()
        readFully(input, HANDSHAKE_SIZE) // S2
        writer = ChunkWriter(out)
        reader = ChunkReader(input)
    }

    private fun command(msgStreamId: Int, name: String, transaction: Int, vararg args: Any?) {
        lastCommand = name
        writer!!.write(CSID_COMMAND, MessageType.COMMAND_AMF0, msgStreamId, 0, Amf0.encode(name, transaction.toDouble(), *args))
    }

    private fun negotiate(ep: RtmpEndpoint) {
        val w = writer!!
        w.setChunkSize(CHUNK_SIZE)
        command(
            0, "connect", TX_CONNECT,
            linkedMapOf(
                "app" to ep.app,
                "flashVer" to "FMLE/3.0 (compatible; FMSc/1.0)",
                "tcUrl" to ep.tcUrl,
                "type" to "nonprivate",
            ),
        )
        while (true) {
            val values = receive(reader.read()) ?: continue
            val name = values.getOrNull(0) as? String ?: continue
            val transaction = (values.getOrNull(1) as? Double)?.toInt() ?: 0
            val info = values.getOrNull(3) as? Map<*, *>
            when (name) {
                "_result" -> when (transaction) {
                    TX_CONNECT -> {
                        command(0, "releaseStream", TX_RELEASE, null, ep.streamName)
                        command(0, "FCPublish", TX_FCPUBLISH, null, ep.streamName)
                        command(0, "createStream", TX_CREATE, null)
                    }
                    TX_CREATE -> {
                        streamId = (values.getOrNull(3) as? Double)?.toInt()
                            ?: throw IOException("createStream returned no stream id")
                        command(streamId, "publish", TX_PUBLISH, null, ep.streamName, "live")
                    }
                }
                "_error" -> if (transaction != TX_RELEASE && transaction != TX_FCPUBLISH) {
                    val code = info?.get("code")?.toString().orEmpty()
                    val description = info?.get("description")?.toString().orEmpty()
                    if (transaction == TX_CONNECT && AUTH_HINTS.any { description.contains(it) }) {
                        throw AuthRejected("connect rejected: $description")
                    }
                    throw IOException("$lastCommand failed: $code $description".trim())
                }
                "onStatus" -> {
                    val code = info?.get("code")?.toString().orEmpty()
                    when (code) {
                        "NetStream.Publish.Start" -> return
                        "NetStream.Publish.BadName", "NetStream.Publish.Rejected" ->
                            throw IOException("$code ${info?.get("description") ?: ""}".trim())
                        else -> ignored(code)
                    }
                }
            }
        }
    }

    private fun ignored(code: String) {
        client.onIgnoredCommand?.invoke("onStatus $code response received from $lastCommand")
    }

    /** Applies protocol control messages; returns the values of a command, else null. */
    private fun receive(message: RtmpMessage): List<Any?>? {
        val read = bytesIn.get()
        if (ackWindow > 0 && read - lastAck >= ackWindow) {
            lastAck = read
            writer?.write(CSID_CONTROL, MessageType.ACKNOWLEDGEMENT, 0, 0, ChunkWriter.int32(read.toInt()))
        }
        val p = message.payload
        return when (message.type) {
            MessageType.WINDOW_ACK_SIZE -> {
                ackWindow = ChunkReader.uint(p, 0, 4)
                null
            }
            MessageType.USER_CONTROL -> {
                if (p.size >= 6 && ChunkReader.uint(p, 0, 2) == PING_REQUEST) {
                    val pong = byteArrayOf(0, PING_RESPONSE.toByte()) + p.copyOfRange(2, 6)
                    writer?.write(CSID_CONTROL, MessageType.USER_CONTROL, 0, 0, pong)
                }
                null
            }
            MessageType.COMMAND_AMF0 -> Amf0.decodeAll(p)
            MessageType.COMMAND_AMF3 -> if (p.isNotEmpty()) Amf0.decodeAll(p, 1) else null
            else -> null
        }
    }

    private fun readLoop() {
        try {
            while (!stopped) {
                val values = receive(reader.read()) ?: continue
                if (values.getOrNull(0) == "onStatus") {
                    val code = (values.getOrNull(3) as? Map<*, *>)?.get("code")?.toString().orEmpty()
                    ignored(code)
                }
            }
        } catch (e: Exception) {
            disconnected()
        }
    }

    private fun sendLoop() {
        val w = writer!!
        w.write(
            CSID_DATA, MessageType.DATA_AMF0, streamId, 0,
            Amf0.encode(
                "@setDataFrame", "onMetaData",
                Amf0.EcmaArray(
                    linkedMapOf(
                        "width" to media.width.toDouble(),
                        "height" to media.height.toDouble(),
                        "framerate" to media.fps.toDouble(),
                        "videodatarate" to media.videoBitrate / 1000.0,
                        "videocodecid" to 7.0,
                        "audiodatarate" to media.audioBitrate / 1000.0,
                        "audiosamplerate" to media.sampleRate.toDouble(),
                        "stereo" to media.stereo,
                        "audiocodecid" to 10.0,
                    ),
                ),
            ),
        )
        val withAudio = media.audioPrepared && media.audioBitrate > 0 && media.sampleRate > 0
        if (withAudio) w.write(CSID_AUDIO, MessageType.AUDIO, streamId, 0, byteArrayOf(AAC_TAG.toByte(), 0) + aacConfig())

        val start = System.nanoTime()
        var nextVideo = start
        var nextAudio = start
        var audioFrames = 0L
        var videoFrames = 0L
        var lastKey = Long.MIN_VALUE
        var reportAt = start + NANOS
        var reportFrom = start
        var framesInWindow = 0
        var bytesAtReport = bytesOut.get()
        while (!stopped) {
            val now = System.nanoTime()
            if (now >= reportAt) {
                val bytes = bytesOut.get()
                val elapsed = (now - reportFrom).coerceAtLeast(1)
                checker.onNewBitrate((bytes - bytesAtReport) * 8 * NANOS / elapsed)
                fpsListener()?.onFps(framesInWindow)
                bytesAtReport = bytes
                framesInWindow = 0
                reportFrom = now
                reportAt = now + NANOS
            }
            if (now >= nextVideo) {
                val fps = effectiveFps()
                if (video.isRunning()) {
                    val keyInterval = media.iFrameInterval.toLong() * NANOS
                    val key = videoFrames == 0L || now - lastKey >= keyInterval
                    if (key) lastKey = now
                    // Each video frame is filler sized from the bitrate and fps, not encoder
                    // output as RootEncoder sends. For example, 2,000,000 bps at 30 fps gives
                    // 2,000,000 / 8 / 30 = 8,333 bytes, and the size never drops below 11.
                    val size = (media.videoBitrate.toLong() / 8 / fps).toInt().coerceAtLeast(VIDEO_HEADER + 1)
                    val frame = ByteArray(size)
                    frame[0] = (if (key) 0x17 else 0x27).toByte() // key/inter frame, AVC
                    frame[1] = 1 // AVC NALU, composition time 0
                    System.arraycopy(ChunkWriter.int32(size - VIDEO_HEADER + 1), 0, frame, 5, 4)
                    frame[9] = (if (key) 0x65 else 0x41).toByte()
                    video.fillFrame(videoFrames, frame, VIDEO_HEADER, size - VIDEO_HEADER)
                    w.write(CSID_VIDEO, MessageType.VIDEO, streamId, (now - start) / 1_000_000, frame)
                    videoFrames++
                    framesInWindow++
                }
                nextVideo += NANOS / fps
                if (nextVideo < now - NANOS) nextVideo = now // no burst after a stall
            }
            if (withAudio && now >= nextAudio) {
                if (!audio.isMuted()) {
                    // Each audio frame is zeros after the two-byte AAC header, sized from the
                    // bitrate, where RootEncoder sends encoded microphone audio. For example,
                    // 128,000 bps at 44,100 Hz gives 16,000 * 1024 / 44,100 = 371 bytes, and the
                    // size never drops below 3.
                    val size = (media.audioBitrate.toLong() / 8 * AAC_SAMPLES / media.sampleRate).toInt().coerceAtLeast(3)
                    val frame = ByteArray(size)
                    frame[0] = AAC_TAG.toByte()
                    frame[1] = 1 // AAC raw
                    w.write(CSID_AUDIO, MessageType.AUDIO, streamId, audioFrames * AAC_SAMPLES * 1000 / media.sampleRate, frame)
                }
                audioFrames++
                nextAudio = start + audioFrames * AAC_SAMPLES * NANOS / media.sampleRate
            }
            var wake = minOf(nextVideo, reportAt)
            if (withAudio) wake = minOf(wake, nextAudio)
            val sleep = wake - System.nanoTime()
            if (sleep > 0) Thread.sleep(sleep / 1_000_000, (sleep % 1_000_000).toInt())
        }
    }

    private fun effectiveFps(): Int {
        val cap = gl.maxFps
        val fps = if (cap > 0) minOf(media.fps, cap) else media.fps
        return fps.coerceAtLeast(1)
    }

    /** AudioSpecificConfig: AAC LC, sampling frequency index, channel count. */
    private fun aacConfig(): ByteArray {
        val index = AAC_RATES.indexOf(media.sampleRate).let { if (it < 0) 4 else it }
        val channels = if (media.stereo) 2 else 1
        val bits = (2 shl 11) or (index shl 7) or (channels shl 3)
        return byteArrayOf((bits shr 8).toByte(), bits.toByte())
    }

    private fun readFully(input: InputStream, n: Int): ByteArray {
        val b = ByteArray(n)
        var read = 0
        while (read < n) {
            val r = input.read(b, read, n - read)
            if (r < 0) throw IOException("connection closed during the RTMP handshake")
            read += r
        }
        return b
    }

    private class CountingOutput(private val out: OutputStream, private val count: AtomicLong) : OutputStream() {
        override fun write(b: Int) {
            out.write(b)
            count.incrementAndGet()
        }

        override fun write(b: ByteArray, off: Int, len: Int) {
            out.write(b, off, len)
            count.addAndGet(len.toLong())
        }

        override fun flush() = out.flush()

        override fun close() = out.close()
    }

    /** Counts what is read, for acknowledgements; the server stand-in's ingest uses it too. */
    internal class CountingInput(private val input: InputStream, private val count: AtomicLong) : InputStream() {
        override fun read(): Int = input.read().also { if (it >= 0) count.incrementAndGet() }

        override fun read(b: ByteArray, off: Int, len: Int): Int =
            input.read(b, off, len).also { if (it > 0) count.addAndGet(it.toLong()) }

        override fun available(): Int = input.available()

        override fun close() = input.close()
    }

    private companion object {
        const val RTMP_VERSION = 3
        const val HANDSHAKE_SIZE = 1536
        const val CHUNK_SIZE = 4096
        const val CONNECT_TIMEOUT_MS = 5_000
        const val SETUP_TIMEOUT_MS = 10_000
        const val NANOS = 1_000_000_000L
        const val CSID_CONTROL = 2
        const val CSID_COMMAND = 3
        const val CSID_AUDIO = 4
        const val CSID_DATA = 5
        const val CSID_VIDEO = 6
        const val TX_CONNECT = 1
        const val TX_RELEASE = 2
        const val TX_FCPUBLISH = 3
        const val TX_CREATE = 4
        const val TX_PUBLISH = 5
        const val PING_REQUEST = 6L
        const val PING_RESPONSE = 7
        const val VIDEO_HEADER = 10 // FLV AVC tag header (5) + NALU length (4) + NAL header (1)
        const val AAC_TAG = 0xAF // AAC, 44 kHz, 16 bit, stereo flag as FLV requires for AAC
        const val AAC_SAMPLES = 1024L
        val AAC_RATES = listOf(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350)
        val AUTH_HINTS = listOf("authmod=", "reason=authfail", "reason=nosuchuser", "code=403 need auth")
    }
}
