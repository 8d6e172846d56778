/*
 * Sends HTTP requests to hosts that pass isPrivateHost through OkHttp, and turns responses and I/O
 * failures into this module's types. lanOkHttpClient builds a base client without redirects,
 * retries, cache or proxy. executeLan applies one timeout to every phase, runs the blocking call
 * on the IO dispatcher, caps the body size, and cancels the call along with the coroutine.
 */
package ai.elbedor.shared.routersetup

import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.Proxy
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import javax.net.SocketFactory
import javax.net.ssl.SSLException
import kotlin.time.Duration
import kotlin.time.toJavaDuration
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.ConnectionPool
import okhttp3.Dns
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody

/**
 * OkHttp requires a non-null body for these verbs, so toOkHttp supplies an empty one when none is
 * given.
 */
private val METHODS_WITH_BODY = setOf("POST", "PUT", "PATCH", "PROPPATCH", "REPORT")

fun lanOkHttpClient(
    socketFactory: SocketFactory? = null,
    dns: Dns? = null,
): OkHttpClient {
    val builder = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .connectionPool(ConnectionPool(0, 1, TimeUnit.SECONDS))
        .cache(null)
        .proxy(Proxy.NO_PROXY)
    if (socketFactory != null) builder.socketFactory(socketFactory)
    if (dns != null) builder.dns(dns)
    return builder.build()
}

suspend fun OkHttpClient.executeLan(request: LanHttpRequest, timeout: Duration): LanHttpResponse {
    val okRequest = request.toOkHttp()
    // Checked before the call is built or started; a rejected host fails with NOT_LOCAL.
    if (!isPrivateHost(okRequest.url.host)) throw LanRequestException(LanRequestException.Reason.NOT_LOCAL)
    val client = newBuilder()
        .connectTimeout(timeout.toJavaDuration())
        .readTimeout(timeout.toJavaDuration())
        .writeTimeout(timeout.toJavaDuration())
        .callTimeout(timeout.toJavaDuration())
        .build()
    val call = client.newCall(okRequest)
    return coroutineScope {
        // Cancels the call once this scope is cancelled.
        val bridge = launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                awaitCancellation()
            } catch (cancellation: Throwable) {
                call.cancel()
                throw cancellation
            }
        }
        try {
            withContext(Dispatchers.IO) {
                call.execute().use { response ->
                    LanHttpResponse(
                        status = response.code,
                        headers = response.headers.toList(),
                        body = response.body.limitedBytes(),
                    )
                }
            }
        } catch (error: IOException) {
            // If the bridge cancelled the call, this throws CancellationException instead of
            // reporting a network failure.
            ensureActive()
            throw lanFailure(error)
        } finally {
            // Needed on every path, or coroutineScope would wait forever on the bridge's
            // awaitCancellation.
            bridge.cancel()
        }
    }
}

fun lanFailure(error: IOException): LanRequestException {
    // SocketTimeoutException is an InterruptedIOException, so connect and read timeouts both map
    // to TIMEOUT.
    val reason = when (error) {
        is InterruptedIOException -> LanRequestException.Reason.TIMEOUT
        is UnknownHostException -> LanRequestException.Reason.UNKNOWN_HOST
        is ConnectException, is NoRouteToHostException -> LanRequestException.Reason.CONNECT
        is SSLException -> LanRequestException.Reason.TLS
        else -> LanRequestException.Reason.OTHER
    }
    return LanRequestException(reason, error)
}

private fun ResponseBody.limitedBytes(): ByteArray {
    // An unknown length is reported as -1 and passes here; the buffered check below still applies.
    if (contentLength() > LanHttpResponse.MAX_BODY_BYTES) throw LanRequestException(LanRequestException.Reason.TOO_LARGE)
    val source = source()
    // request is true only if MAX_BODY_BYTES + 1 bytes can be buffered, so a body of exactly 8 MiB
    // is read and one byte more throws TOO_LARGE.
    if (source.request(LanHttpResponse.MAX_BODY_BYTES + 1L)) {
        throw LanRequestException(LanRequestException.Reason.TOO_LARGE)
    }
    return source.readByteArray()
}

private fun LanHttpRequest.toOkHttp(): Request {
    val verb = method.uppercase()
    val headers = Headers.Builder().apply {
        this@toOkHttp.headers.forEach { (name, value) -> addUnsafeNonAscii(name, value) }
    }.build()
    val body = when {
        this.body.isNotEmpty() -> this.body.toRequestBody()
        verb in METHODS_WITH_BODY -> ByteArray(0).toRequestBody()
        else -> null
    }
    return Request.Builder()
        .url(url)
        .headers(headers)
        .method(verb, body)
        .build()
}
