// Stand-in for RootEncoder's RtmpStreamClient (not served by any registry): the connection
// settings of an RtmpStream, read by the stand-in RTMP client when a stream starts.
package com.pedro.library.util.streamclient

import com.pedro.common.socket.base.SocketType

class RtmpStreamClient {
    /** Reconnection attempts after a failure; the stand-in makes none and reports the failure. */
    @Volatile
    internal var retries = 0

    /** The stand-in always uses java.net sockets. */
    @Volatile
    internal var socket = SocketType.KTOR

    @Volatile
    internal var verifyTlsHost = false

    @Volatile
    internal var onIgnoredCommand: ((String) -> Unit)? = null

    fun setReTries(reTries: Int) {
        retries = reTries.coerceAtLeast(0)
    }

    fun setSocketType(type: SocketType) {
        socket = type
    }

    fun setTlsHostVerification(enabled: Boolean) {
        verifyTlsHost = enabled
    }

    fun setIgnoredCommandCallback(callback: ((String) -> Unit)?) {
        onIgnoredCommand = callback
    }
}
