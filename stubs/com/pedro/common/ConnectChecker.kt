// Stand-in for RootEncoder's ConnectChecker (com.pedro.common; RootEncoder is not served by any
// registry): the connection events the RTMP client reports to the app.
package com.pedro.common

interface ConnectChecker {
    fun onConnectionStarted(url: String)

    fun onConnectionSuccess()

    fun onConnectionFailed(reason: String)

    fun onDisconnect()

    fun onAuthSuccess()

    fun onAuthError()

    /** Bits per second really written to the socket during the last second. */
    fun onNewBitrate(bitrate: Long) {}
}
