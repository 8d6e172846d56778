// Stand-in for the Elbedor server (not part of the app): its RTMPS ingest, the server side of an
// RTMP publish over TLS on 127.0.0.1 - handshake, chunk streams, AMF0 commands (connect,
// releaseStream, FCPublish, createStream, publish, deleteStream) and the audio/video/data messages,
// which are counted per camera. Only the key of a live publish session may publish. Plain rtmp:// is
// not offered. Chunks and AMF0 are read and written by the RootEncoder stand-in's code
// (stubs/com/pedro/library/rtmp), the same protocol from the other side.
//
// TLS: the key pair and certificate (SAN IP:127.0.0.1) are in stubs/elbedor-stub.p12, a PKCS12 store
// whose store and key password is "elbedor-stub" (alias elbedor-stub); stubs/elbedor-stub.crt is the
// same certificate as PEM, for clients that must trust it. Made once with:
//   keytool -genkeypair -alias elbedor-stub -keyalg RSA -keysize 2048 -validity 36500
//     -dname "CN=127.0.0.1, O=Elbedor stand-in" -ext san=ip:127.0.0.1 -storetype PKCS12
//     -keystore stubs/elbedor-stub.p12 -storepass elbedor-stub -keypass elbedor-stub
//   keytool -exportcert -rfc -alias elbedor-stub -keystore stubs/elbedor-stub.p12
//     -storepass elbedor-stub -file stubs/elbedor-stub.crt
package elbedorserver

import com.pedro.library.rtmp.Amf0
import com.pedro.library.rtmp.ChunkReader
import com.pedro.library.rtmp.ChunkWriter
import com.pedro.library.rtmp.ChunkWriter.Companion.int32
import com.pedro.library.rtmp.MessageType
import com.pedro.library.rtmp.RtmpSession.CountingInput
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.File
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketException
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket

const val STUB_KEYSTORE_PASSWORD = "elbedor-stub"

class RtmpsIngest(
    private val state: ServerState,
    keystoreFile: File,
    port: Int,
    private val log: (String) -> Unit = {},
) {
    /** RTMP application name of the publish URLs. */
    val app = "live"

    private val serverSocket: SSLServerSocket
    private val connections: MutableSet<RtmpConnection> = ConcurrentHashMap.newKeySet()
    @Volatile private var running = true
    private val acceptThread: Thread

    val port: Int

    init {
        val keyStore = KeyStore.getInstance("PKCS12")
        keystoreFile.inputStream().use { keyStore.load(it, STUB_KEYSTORE_PASSWORD.toCharArray()) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keyStore, STUB_KEYSTORE_PASSWORD.toCharArray())
        val context = SSLContext.getInstance("TLS")
        context.init(kmf.keyManagers, null, null)
        serverSocket = context.serverSocketFactory.createServerSocket() as SSLServerSocket
        serverSocket.reuseAddress = true
        serverSocket.bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50)
        this.port = serverSocket.localPort
        acceptThread = Thread({ acceptLoop() }, "elbedor-rtmps-accept").apply { isDaemon = true; start() }
    }

    private fun acceptLoop() {
        while (running) {
            val socket = try {
                serverSocket.accept() as SSLSocket
            } catch (e: Exception) {
                if (running) log("rtmps accept failed: $e")
                continue
            }
            val connection = RtmpConnection(socket)
            connections.add(connection)
            Thread({
                try {
                    connection.run()
                } finally {
                    connections.remove(connection)
                }
            }, "elbedor-rtmps-${socket.port}").apply { isDaemon = true; start() }
        }
    }

    /** Drops the connection that publishes with [key], if any. */
    fun endSession(key: String) {
        connections.filter { it.publishKey == key }.forEach { it.close() }
    }

    fun stop() {
        running = false
        runCatching { serverSocket.close() }
        connections.toList().forEach { it.close() }
    }

    /** Number of open RTMPS connections. */
    fun connectionCount(): Int = connections.size

    private inner class RtmpConnection(private val socket: SSLSocket) {
        @Volatile var publishKey: String? = null
        private var session: PublishSessionRecord? = null
        private var stats: IngestStats? = null
        private val received = AtomicLong()
        private lateinit var input: DataInputStream
        private lateinit var output: OutputStream
        private lateinit var writer: ChunkWriter
        private var ackWindow = 0L
        private var lastAck = 0L
        private var appName: String? = null

        fun close() {
            runCatching { socket.close() }
        }

        fun run() {
            try {
                socket.soTimeout = 30_000
                socket.startHandshake()
                input = DataInputStream(BufferedInputStream(CountingInput(socket.inputStream, received), 16 * 1024))
                output = BufferedOutputStream(socket.getOutputStream(), 16 * 1024)
                writer = ChunkWriter(output)
                handshake()
                val reader = ChunkReader(input)
                while (true) {
                    reader.read().run { onMessage(type, streamId, payload) }
                    acknowledge()
                }
            } catch (_: EOFException) {
                // client closed
            } catch (_: SocketException) {
                // closed by either side
            } catch (e: Exception) {
                log("rtmps connection ended: $e")
            } finally {
                endPublish()
                close()
            }
        }

        private fun endPublish() {
            val stats = stats ?: return
            synchronized(stats) {
                stats.connections = (stats.connections - 1).coerceAtLeast(0)
                if (stats.streamKey == publishKey) stats.publishing = false
            }
            session?.publishing = false
        }

        private fun handshake() {
            val version = input.readUnsignedByte()
            if (version != 3) throw IllegalStateException("RTMP version $version")
            val c1 = ByteArray(1536).also { input.readFully(it) }
            val s1 = ByteArray(1536)
            java.util.Random().nextBytes(s1)
            for (i in 0 until 8) s1[i] = 0
            val time = (System.currentTimeMillis() and 0x7fffffff).toInt()
            s1[0] = (time shr 24).toByte(); s1[1] = (time shr 16).toByte(); s1[2] = (time shr 8).toByte(); s1[3] = time.toByte()
            output.write(3)
            output.write(s1)
            output.write(c1) // S2 echoes C1
            output.flush()
            input.readFully(ByteArray(1536)) // C2
        }

        private fun acknowledge() {
            if (ackWindow <= 0) return
            val total = received.get()
            if (total - lastAck >= ackWindow) {
                lastAck = total
                sendMessage(2, 3, 0, int32(total.toInt()))
            }
        }

        /** A whole message; Set Chunk Size and Abort are applied by the reader. */
        private fun onMessage(type: Int, streamId: Int, payload: ByteArray) {
            when (type) {
                MessageType.USER_CONTROL -> userControl(payload)
                MessageType.WINDOW_ACK_SIZE -> ackWindow = readInt32(payload, 0).toLong() and 0xffffffffL
                MessageType.AUDIO, MessageType.VIDEO -> media(type, payload)
                MessageType.DATA_AMF3 -> data(payload.copyOfRange(1.coerceAtMost(payload.size), payload.size))
                MessageType.DATA_AMF0 -> data(payload)
                MessageType.COMMAND_AMF3 -> command(payload.copyOfRange(1.coerceAtMost(payload.size), payload.size), streamId)
                MessageType.COMMAND_AMF0 -> command(payload, streamId)
                else -> Unit // acknowledgement, peer bandwidth
            }
        }

        private fun userControl(payload: ByteArray) {
            if (payload.size < 6) return
            val event = ((payload[0].toInt() and 0xFF) shl 8) or (payload[1].toInt() and 0xFF)
            if (event == 6) { // ping request -> ping response
                sendMessage(2, 4, 0, byteArrayOf(0, 7) + payload.copyOfRange(2, 6))
            }
        }

        private fun media(type: Int, payload: ByteArray) {
            val stats = stats ?: return
            if (publishKey == null || payload.isEmpty()) return
            stats.bytes.addAndGet(payload.size.toLong())
            if (type == 8) {
                stats.audioMessages.incrementAndGet()
            } else {
                stats.videoMessages.incrementAndGet()
                if ((payload[0].toInt() and 0xF0) == 0x10) stats.videoKeyFrames.incrementAndGet()
            }
            stats.lastDataAtMillis = state.now()
        }

        private fun data(payload: ByteArray) {
            val values = runCatching { Amf0.decodeAll(payload) }.getOrElse { return }
            val stats = stats ?: return
            if (publishKey == null) return
            stats.dataMessages.incrementAndGet()
            val meta = values.firstOrNull { it is Map<*, *> } as? Map<*, *>
            if (meta != null && values.any { it == "onMetaData" }) {
                stats.metadata = meta.entries.associate { (k, v) -> k.toString() to v }
            }
            stats.bytes.addAndGet(payload.size.toLong())
            stats.lastDataAtMillis = state.now()
        }

        private fun command(payload: ByteArray, streamId: Int) {
            val values = Amf0.decodeAll(payload)
            val name = values.getOrNull(0) as? String ?: return
            val txn = values.getOrNull(1) as? Double ?: 0.0
            when (name) {
                "connect" -> {
                    val props = values.getOrNull(2) as? Map<*, *>
                    appName = (props?.get("app") as? String)?.substringBefore('?')?.trim('/')
                    sendMessage(2, 5, 0, int32(2_500_000))
                    sendMessage(2, 6, 0, int32(2_500_000) + byteArrayOf(2))
                    writer.setChunkSize(4096)
                    if (appName != app) {
                        sendMessage(3, 20, 0, Amf0.encode(
                            "_error", txn, null,
                            mapOf(
                                "level" to "error",
                                "code" to "NetConnection.Connect.Rejected",
                                "description" to "Unknown application '$appName'.",
                            ),
                        ))
                        output.flush()
                        throw EOFException("unknown app")
                    }
                    sendMessage(3, 20, 0, Amf0.encode(
                        "_result", txn,
                        mapOf("fmsVer" to "FMS/3,0,1,123", "capabilities" to 31.0),
                        mapOf(
                            "level" to "status",
                            "code" to "NetConnection.Connect.Success",
                            "description" to "Connection succeeded.",
                            "objectEncoding" to 0.0,
                        ),
                    ))
                }
                "releaseStream", "FCPublish" -> {
                    if (txn != 0.0) sendMessage(3, 20, 0, Amf0.encode("_result", txn, null, Amf0.Undefined))
                }
                "createStream" -> sendMessage(3, 20, 0, Amf0.encode("_result", txn, null, STREAM_ID.toDouble()))
                "publish" -> publish(values.getOrNull(3) as? String, streamId)
                "FCUnpublish", "deleteStream", "closeStream" -> {
                    endPublish()
                    publishKey = null
                    session = null
                }
                else -> {
                    if (txn != 0.0) sendMessage(3, 20, 0, Amf0.encode("_result", txn, null, Amf0.Undefined))
                }
            }
        }

        private fun publish(streamName: String?, streamId: Int) {
            val key = streamName?.substringBefore('?')?.trim('/')?.substringAfterLast('/')
            val record = key?.let { state.publishSessionForKey(it) }
            val sid = if (streamId == 0) STREAM_ID else streamId
            if (record == null || appName != app) {
                log("rtmps publish refused for key ${key?.take(6)}...")
                sendMessage(5, 20, sid, Amf0.encode(
                    "onStatus", 0.0, null,
                    mapOf(
                        "level" to "error",
                        "code" to "NetStream.Publish.Unauthorized",
                        "description" to "Publish key is not valid.",
                    ),
                ))
                output.flush()
                Thread.sleep(200)
                throw EOFException("publish refused")
            }
            // A second publisher of the same key replaces the first.
            endSession(record.key)
            val stats = state.ingestStats(record.cameraId)
            synchronized(stats) {
                stats.connections += 1
                stats.publishing = true
                stats.streamKey = record.key
                stats.publishStartedAtMillis = state.now()
                stats.lastDataAtMillis = state.now()
            }
            this.stats = stats
            this.session = record
            this.publishKey = record.key
            record.publishing = true
            // User control "stream begin", then the status the client waits for.
            sendMessage(2, 4, 0, byteArrayOf(0, 0) + int32(sid))
            sendMessage(5, 20, sid, Amf0.encode(
                "onStatus", 0.0, null,
                mapOf(
                    "level" to "status",
                    "code" to "NetStream.Publish.Start",
                    "description" to "Publishing $key.",
                    "details" to key,
                ),
            ))
            log("rtmps publish started for camera ${record.cameraId}")
        }

        private fun sendMessage(csid: Int, type: Int, streamId: Int, payload: ByteArray) =
            writer.write(csid, type, streamId, 0, payload)
    }

    private companion object {
        const val STREAM_ID = 1

        fun readInt32(bytes: ByteArray, offset: Int): Int {
            if (bytes.size < offset + 4) return 0
            return ((bytes[offset].toInt() and 0xFF) shl 24) or ((bytes[offset + 1].toInt() and 0xFF) shl 16) or
                ((bytes[offset + 2].toInt() and 0xFF) shl 8) or (bytes[offset + 3].toInt() and 0xFF)
        }
    }
}
