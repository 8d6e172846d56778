// Stand-in for RootEncoder's SocketType (not served by any registry). The stand-in client always
// uses java.net sockets; the value is only kept.
package com.pedro.common.socket.base

enum class SocketType { KTOR, JAVA }
