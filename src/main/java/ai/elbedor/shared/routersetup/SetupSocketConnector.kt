/*
 * Opens a SetupSocket for a URL, and a lambda can implement it directly.
 */
package ai.elbedor.shared.routersetup

fun interface SetupSocketConnector {
    suspend fun connect(url: String): SetupSocket
}
