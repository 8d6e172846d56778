package ai.elbedor.shared.routersetup

import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Discovers where the router listens on the LAN by probing port 80 over the device's **own**
 * Wi-Fi/Ethernet path.
 *
 * [candidates] lists the numeric IPv4 hosts worth probing, built only from interfaces the OS
 * reports as local Wi-Fi/Ethernet. It never consults the cellular default gateway (that's the
 * internet router, not the one being set up): every candidate is a literal address plus the known
 * router hostnames.
 *
 * The host is **pinned per probe** via [LanNetwork.isReachable], so a concurrent cellular route can't
 * redirect a LAN address onto the internet path, and the /24 fan-out is bounded by a
 * [maxConcurrent] semaphore so it neither exhausts sockets nor floods the router's CPU.
 */
object LanDiscovery {
    val ROUTER_NAMES = listOf("my.keenetic.net", "router.asus.com", "openwrt.lan")
    const val PROBE_PORT = 80
    const val MAX_CONCURRENT_PROBES = 48
    val PROBE_TIMEOUT = 800.milliseconds

    /** The Wi-Fi/Ethernet interfaces that can host a LAN router probe — the platform adapter’s set. */
    fun localInterfaces(all: List<LanInterface>): List<LanInterface> =
        all.filter {
            (it.transport == LanTransport.WIFI || it.transport == LanTransport.ETHERNET) &&
                octets(it.address) != null && octets(it.netmask) != null
        }.sortedBy { it.transport != LanTransport.WIFI } // Wi-Fi first

    /**
     * The candidate probe targets for a set of local interfaces, each carrying the interface it was
     * derived from. The interface is how the probe ends up **bound** to the device's own Wi-Fi/Ethernet
     * socket ([LanNetwork]): an unqualified probe follows the OS default route — which on a phone/tablet
     * is the cellular internet router — and would probe the cellular gateway as if it were the
     * user's router.
     *
     * • **Router-likely addresses first** (`.1`/`.254`), then the remainder of our /24.
     * • The gateway (`.1`) of the interface's masked subnet, when that differs from our /24.
     * • The known router hostnames (`my.keenetic.net`, `router.asus.com`, `openwrt.lan`),
     *   bound to the preferred interface.
     * • De-duplicated; excludes our own address (us, not the router).
     */
    fun probeTargets(all: List<LanInterface>): List<ProbeTarget> {
        val usable = localInterfaces(all)
        // With no Wi-Fi/Ethernet interface, even the router hostnames are skipped, because there
        // is nothing to bind them to.
        if (usable.isEmpty()) return emptyList()

        // Our own host addresses — LanInterface.address is the host address on its subnet.
        val own = usable.map { it.address }.toSet()
        // Insertion order is kept, and prescan returns hits in this same order.
        val seen = LinkedHashMap<String, ProbeTarget>()
        fun add(candidate: String, via: LanInterface) {
            // The first interface to add a host keeps it, so Wi-Fi wins when two interfaces share
            // a /24. Our own addresses are never probed.
            if (candidate !in own && candidate !in seen) seen[candidate] = ProbeTarget(host = candidate, via = via)
        }

        for (iface in usable) {
            val parts = octets(iface.address)!!
            val net = "${parts[0]}.${parts[1]}.${parts[2]}" // the /24 we live on
            add("$net.1", iface) // gateway first
            add("$net.254", iface) // alternate gateway next
            // .1 and .254 were already added, and .0 and .255 are skipped, so each interface adds
            // at most 254 addresses.
            for (host in 2..253) add("$net.$host", iface) // same-subnet hosts (no network/broadcast)

            // Also try the gateway of the interface's masked subnet when it isn't our /24.
            val mask = octets(iface.netmask)!!
            val maskedBase = "${parts[0] and mask[0]}.${parts[1] and mask[1]}.${parts[2] and mask[2]}"
            if (maskedBase != net) add("$maskedBase.1", iface)
        }
        // Router hostnames, bound to the preferred interface so the resolver + socket both stay on the
        // device's own Wi-Fi/Ethernet.
        val primary = usable.first()
        for (name in ROUTER_NAMES) add(name, primary)
        return seen.values.toList()
    }

    /** The candidate probe hosts for the local interfaces — plain addresses for callers that don't scan. */
    fun candidates(all: List<LanInterface>): List<String> = probeTargets(all).map { it.host }

    /**
     * The interface whose subnet contains [host], so a *pinned* probe of it binds to the right interface.
     * When [host] isn't an IPv4 literal (e.g. a router hostname) or isn't on any local subnet, the
     * preferred local interface is returned instead; `null` only when there is no usable interface.
     */
    fun interfaceFor(host: String, all: List<LanInterface>): LanInterface? {
        val usable = localInterfaces(all)
        val target = octets(host) ?: return usable.firstOrNull()
        return usable.firstOrNull { iface ->
            val addr = octets(iface.address)!!
            val mask = octets(iface.netmask)!!
            (0..3).all { (target[it] and mask[it]) == (addr[it] and mask[it]) }
        } ?: usable.firstOrNull()
    }

    /**
     * Wi‑Fi port-80 **prescan**.
     *
     * Probes every candidate [targets] entry for a **TCP connect on port 80** through the given
     * **[network][LanNetwork]**, bound to each target's interface.
     *
     * Returns only reachable hosts, **preserving the caller's order** (so the most-router-likely hosts —
     * the `.1`/`.254` gateway, listed first by [probeTargets] — come first).
     *
     * Bounded by a semaphore ([maxConcurrent], default [MAX_CONCURRENT_PROBES]) so the target set
     * neither exhausts sockets nor floods the router's CPU. Each probe is a port-80 TCP connect with
     * [timeout] (default [PROBE_TIMEOUT]).
     */
    suspend fun prescan(
        targets: List<ProbeTarget>,
        network: LanNetwork,
        maxConcurrent: Int = MAX_CONCURRENT_PROBES,
        timeout: Duration = PROBE_TIMEOUT,
    ): List<String> = coroutineScope {
        // maxConcurrent must be at least 1, since Semaphore rejects zero or negative permits.
        val gate = Semaphore(maxConcurrent)
        targets
            .map { target ->
                async {
                    // The permit is held only for the probe itself, and unreachable hosts become
                    // null so they can be filtered out after awaitAll.
                    gate.withPermit { if (network.probe(target, timeout)) target.host else null }
                }
            }
            .awaitAll() // in submission order — preserves the caller's ordering
            .filterNotNull()
    }

    /** Prefix length → dotted netmask (e.g. 24 → "255.255.255.0"). */
    fun netmask(prefixLength: Int): String {
        val prefix = prefixLength.coerceIn(0, 32)
        val mask = if (prefix == 0) 0L else (0xFFFFFFFFL shl (32 - prefix)) and 0xFFFFFFFFL
        return listOf(24, 16, 8, 0)
            .joinToString(".") { shift -> ((mask shr shift) and 0xFF).toString() }
    }

    /** Dotted address → [a,b,c,d]; null if not a plain IPv4 literal. */
    fun octets(address: String): List<Int>? {
        val parts = address.split('.')
        if (parts.size != 4) return null
        return parts.map { it.toIntOrNull()?.takeIf { n -> n in 0..255 } ?: return null }
    }

    /** True if something accepted a TCP connection to `host:80` within [timeout] over [target]'s interface. */
    private suspend fun LanNetwork.probe(target: ProbeTarget, timeout: Duration): Boolean =
        try {
            isReachable(target.host, PROBE_PORT, timeout, target.via)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that cancelling prescan stops it, instead of being
            // counted as an unreachable host.
            throw e
        } catch (e: Exception) {
            // Any other failure counts as unreachable, so one bad probe never fails the whole
            // scan.
            false
        }
}
