/*
 * Gives LAN access: list interfaces, send an HTTP request through one, and check whether a host
 * port is reachable, each with a timeout.
 */
package ai.elbedor.shared.routersetup

import kotlin.time.Duration

interface LanNetwork {
    suspend fun interfaces(): List<LanInterface>

    suspend fun execute(request: LanHttpRequest, via: LanInterface, timeout: Duration): LanHttpResponse

    suspend fun isReachable(host: String, port: Int, timeout: Duration, via: LanInterface): Boolean
}
