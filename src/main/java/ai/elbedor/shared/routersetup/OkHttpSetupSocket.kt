package ai.elbedor.shared.routersetup

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * [SetupSocket] поверх OkHttp, без переподключения. [opened] завершается при открытии
 * сокета или с ошибкой, если сокет закрылся раньше.
 */
internal class OkHttpSetupSocket : WebSocketListener(), SetupSocket {

    @Volatile private var webSocket: WebSocket? = null
    val opened = CompletableDeferred<Unit>()
    private val incoming = Channel<String>(Channel.UNLIMITED)
    private val closedWith = CompletableDeferred<SetupSocketException>()

    override fun onOpen(webSocket: WebSocket, response: Response) {
        this.webSocket = webSocket
        opened.complete(Unit)
        // A close() before the open had no socket to close, so the late one is closed here.
        if (closedWith.isCompleted) webSocket.close(GOING_AWAY, null)
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        // The channel is unlimited, so this fails only after finish has closed it, and that result
        // is ignored.
        incoming.trySend(text)
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        finish(closed(code))
        // Answers the server's close frame to finish the handshake; the onClosed that follows is
        // ignored by finish.
        webSocket.close(NORMAL_CLOSURE, null)
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        finish(closed(code))
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        finish(socketFailure(t, response))
    }

    override suspend fun receive(): String = incoming.receive()

    override suspend fun send(text: String) {
        // A null webSocket (not yet open) counts as a failed send.
        if (webSocket?.send(text) != true) {
            // Отправка не удалась: недолго ждём причину закрытия, иначе — общая ошибка.
            throw withTimeoutOrNull(CLOSE_CAUSE_WAIT) { closedWith.await() }
                ?: SetupSocketException(SetupSocketException.Reason.OTHER, null, "сокет закрыт")
        }
    }

    override fun close() {
        // Recorded before close(GOING_AWAY), so this local reason wins over any close code the
        // server sends back afterwards.
        finish(SetupSocketException(SetupSocketException.Reason.OTHER, null, "сокет закрыт"))
        webSocket?.close(GOING_AWAY, null)
    }

    /** Запоминает первую причину закрытия и проваливает ею [opened] и [incoming];
     * повторные вызовы ничего не делают. */
    private fun finish(failure: SetupSocketException) {
        // complete() returns false after the first call, so only the first failure is kept and a
        // later onClosed after onClosing changes nothing.
        if (!closedWith.complete(failure)) return
        // No effect if the socket already opened; only callers still waiting for the open see the
        // failure.
        opened.completeExceptionally(failure)
        incoming.close(failure)
    }

    private fun closed(code: Int) = SetupSocketException(
        SetupSocketException.Reason.CLOSED, code, "соединение закрыто сервером (код $code)",
    )

    private companion object {
        /** RFC 6455: штатное закрытие. */
        const val NORMAL_CLOSURE = 1000

        /** RFC 6455: конечная точка уходит — закрытие клиентом через [close]. */
        const val GOING_AWAY = 1001

        /** Сколько [send] ждёт причину закрытия после неудачной отправки. */
        val CLOSE_CAUSE_WAIT = 1.toDuration(DurationUnit.SECONDS)
    }
}
