@file:JvmName("AndroidSetupSocketsKt")

package ai.elbedor.shared.routersetup

import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import okhttp3.Response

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
