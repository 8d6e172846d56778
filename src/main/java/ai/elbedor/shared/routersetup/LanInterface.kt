/*
 * Describes one network interface: name, address, netmask, transport and network id.
 */
package ai.elbedor.shared.routersetup

data class LanInterface(
    val name: String,
    val address: String,
    val netmask: String,
    val transport: LanTransport,
    val networkId: Long = 0L,
)
