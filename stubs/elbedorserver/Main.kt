// Stand-in for the Elbedor server (not part of the app): the command-line entry point.
//
// Settings, each from a system property, else an environment variable, else the argument, else the
// default:
//   HTTP port    -Delbedor.port       ELBEDOR_PORT        1st argument   8000
//   data file    -Delbedor.data       ELBEDOR_DATA        2nd argument   stubs/elbedor-server.json
//   RTMPS port   -Delbedor.rtmpsPort  ELBEDOR_RTMPS_PORT  3rd argument   settings.rtmps_port of the data file (1935)
//   key store    -Delbedor.keystore   ELBEDOR_KEYSTORE    -              elbedor-stub.p12 beside the data file
// Everything listens on 127.0.0.1 only. Stop it with Ctrl+C.
package elbedorserver

import java.io.File

fun main(args: Array<String>) {
    fun setting(property: String, env: String, argIndex: Int): String? =
        System.getProperty(property)?.takeIf { it.isNotBlank() }
            ?: System.getenv(env)?.takeIf { it.isNotBlank() }
            ?: args.getOrNull(argIndex)?.takeIf { it.isNotBlank() }

    val port = setting("elbedor.port", "ELBEDOR_PORT", 0)?.toInt() ?: 8000
    val dataFile = File(setting("elbedor.data", "ELBEDOR_DATA", 1) ?: "stubs/elbedor-server.json")
    require(dataFile.isFile) { "data file not found: ${dataFile.absolutePath}" }
    val rtmpsPort = setting("elbedor.rtmpsPort", "ELBEDOR_RTMPS_PORT", 2)?.toInt()
        ?: ServerData.load(dataFile).settings.rtmpsPort
    val keystore = setting("elbedor.keystore", "ELBEDOR_KEYSTORE", 99)?.let(::File)
        ?: File(dataFile.absoluteFile.parentFile, "elbedor-stub.p12")

    val server = ElbedorServer(dataFile, port, rtmpsPort, keystore, verbose = true).start()
    println("Elbedor server stand-in")
    println("  API base URL : ${server.apiBaseUrl}")
    println("  web URL      : ${server.webUrl}   (login code page: ${server.webUrl}/settings?tab=mobile)")
    println("  RTMPS ingest : rtmps://127.0.0.1:${server.rtmpsPort}/live/<key>   (certificate ${server.certificateFile})")
    println("  data file    : ${dataFile.absolutePath}")
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    Thread.currentThread().join()
}
