package ai.elbedor.shared.routersetup

import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlin.time.toJavaDuration
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/** Android’s [SetupSocketConnector], backed by one [OkHttpClient]. */
public class AndroidSetupSockets(
    private val client: OkHttpClient = defaultClient(),
) : SetupSocketConnector {

    override suspend fun connect(url: String): SetupSocket {
        val request = try {
            Request.Builder().url(url).build()
        } catch (e: IllegalArgumentException) {
            // A malformed URL is reported through the same failure taxonomy.
            throw SetupSocketException(SetupSocketException.Reason.OTHER, message = e.message, cause = e)
        }
        val socket = OkHttpSetupSocket()
        // The socket is passed as the listener, so it must exist before the call starts delivering
        // events to it.
        val call = client.newWebSocket(request, socket)
        try {
            // If the caller is cancelled while the handshake is pending, the OkHttp call is
            // cancelled before rethrowing, so no connection attempt outlives the coroutine.
            socket.opened.await()
        } catch (e: CancellationException) {
            call.cancel()
            throw e
        }
        return socket
    }

    private companion object {
        val HANDSHAKE_TIMEOUT: Duration = 60.toDuration(DurationUnit.SECONDS)
        /**
         * Pings every 20 s stay well inside the 60 s read and write timeouts.
         */
        val PING_INTERVAL: Duration = 20.toDuration(DurationUnit.SECONDS)

        fun defaultClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(HANDSHAKE_TIMEOUT.toJavaDuration())
            .readTimeout(HANDSHAKE_TIMEOUT.toJavaDuration())
            .writeTimeout(HANDSHAKE_TIMEOUT.toJavaDuration())
            // OkHttp keepalive pings.
            .pingInterval(PING_INTERVAL.toJavaDuration())
            .build()
    }
}

/** Maps OkHttp failures to the one taxonomy the shared orchestrator understands. A handshake
 *  answered with anything other than 101 counts as a rejection. */
fun socketFailure(error: Throwable, response: Response?): SetupSocketException {
    val reason = when {
        // A non-101 response means the server answered, so rejection wins over whatever the
        // exception type says.
        response != null && response.code != 101 -> SetupSocketException.Reason.REJECTED
        error is SocketTimeoutException -> SetupSocketException.Reason.TIMEOUT
        // Unresolvable host or a broken/unreachable socket means no usable network.
        error is UnknownHostException || error is SocketException -> SetupSocketException.Reason.NO_NETWORK
        else -> SetupSocketException.Reason.OTHER
    }
    // Falls back to the class name when the error carries no message.
    return SetupSocketException(reason, message = error.message ?: error::class.simpleName, cause = error)
}
