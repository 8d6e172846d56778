/*
 * Lists the device's non-VPN networks with their IPv4 addresses and runs reachability probes and
 * HTTP requests bound to one chosen network. interfaces() records each network by its handle in
 * networksById, and isReachable and execute later look that handle up again through network(),
 * falling back to a fresh scan when the cache lacks it. Hostnames are resolved through the chosen
 * network, not the default one, so traffic never leaves through another path. Timeouts are
 * enforced across resolution and connect together.
 */
package ai.elbedor.shared.routersetup

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * [LanNetwork] for Android backed by [ConnectivityManager]. It exposes the device's local-network
 * paths (Wi-Fi, Ethernet, cellular) and performs all router traffic **explicitly bound** to one of
 * those networks.
 */
class AndroidLanNetwork(context: Context) : LanNetwork {

    /**
     * The application context is used so the service does not hold on to a shorter-lived context;
     * `!!` throws at construction if the service is unavailable.
     */
    private val connectivity =
        context.applicationContext.getSystemService(ConnectivityManager::class.java)!!

    /** Networks by handle, refreshed by [interfaces]. */
    @Volatile
    private var networksById: Map<Long, Network> = emptyMap()

    /**
     * Lookups run here rather than in the caller's scope, so a timed-out await can return without
     * waiting for a blocking getAllByName; SupervisorJob keeps one failed lookup from cancelling
     * others.
     */
    private val resolverScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** One cached OkHttp client (SocketFactory override) per bound LAN network. */
    private val lanClients = ConcurrentHashMap<Long, okhttp3.OkHttpClient>()

    override suspend fun interfaces(): List<LanInterface> = withContext(Dispatchers.IO) {
        val lanNetworks = lanNetworks()
        // The map is replaced whole, so handles of networks that have disappeared drop out on the
        // next call.
        networksById = lanNetworks.associate { (network, _) -> network.networkHandle to network }
        lanNetworks.flatMap { (network, transport) ->
            val properties = connectivity.getLinkProperties(network) ?: return@flatMap emptyList()
            // A network with two IPv4 addresses yields two entries sharing one networkId.
            properties.linkAddresses
                .filter { it.address is Inet4Address }
                .map { linkAddress ->
                    LanInterface(
                        name = properties.interfaceName.orEmpty(),
                        address = linkAddress.address.hostAddress.orEmpty(),
                        netmask = LanDiscovery.netmask(linkAddress.prefixLength),
                        transport = transport,
                        networkId = network.networkHandle,
                    )
                }
        }
    }

    override suspend fun isReachable(
        host: String,
        port: Int,
        timeout: Duration,
        via: LanInterface,
    ): Boolean = withContext(Dispatchers.IO) {
        val network = network(via.networkId) ?: return@withContext false
        val started = TimeSource.Monotonic.markNow()
        // Resolution and connect share one budget: with a 2 s timeout and a 1.5 s lookup, connect
        // gets 0.5 s; a lookup that used it all returns false without connecting.
        val address = resolve(network, host, timeout) ?: return@withContext false
        val remaining = timeout - started.elapsedNow()
        if (!remaining.isPositive()) return@withContext false
        connect(network, InetSocketAddress(address, port), remaining)
    }

    override suspend fun execute(
        request: LanHttpRequest,
        via: LanInterface,
        timeout: Duration,
    ): LanHttpResponse {
        val network = network(via.networkId)
            ?: throw LanRequestException(LanRequestException.Reason.NO_NETWORK)
        // NO_NETWORK is thrown when neither the cache nor a fresh scan knows the handle.
        return clientFor(network).executeLan(request, timeout)
    }

    /** The [Network] for [networkId], from the last [interfaces] call or a fresh lookup. */
    internal fun network(networkId: Long): Network? =
        networksById[networkId] ?: lanNetworks()
            .firstOrNull { (network, _) -> network.networkHandle == networkId }?.first

    /** Resolves [host] on [network] to an IPv4 address, giving up after [timeout]. */
    private suspend fun resolve(
        network: Network,
        host: String,
        timeout: Duration,
    ): InetAddress? {
        // A host that parses as IPv4 octets is treated as a literal and skips the network-bound
        // lookup.
        if (LanDiscovery.octets(host) != null) return InetAddress.getByName(host)
        val lookup = resolverScope.async {
            try {
                network.getAllByName(host).firstOrNull { it is Inet4Address }
            } catch (e: IOException) {
                null
            }
        }
        // On timeout this returns null while the lookup keeps running in resolverScope.
        return withTimeoutOrNull(timeout) { lookup.await() }
    }

    /**
     * Bounded connect that cannot outlive a cancelled caller: closing the socket is the
     * interruption point for an in-flight connect, so a watcher coroutine closes the
     * socket as soon as its structured-concurrency scope cancels.
     */
    private suspend fun connect(network: Network, address: InetSocketAddress, timeout: Duration): Boolean =
        coroutineScope {
            val socket = network.socketFactory.createSocket()
            // UNDISPATCHED enters the try/finally before connect blocks this thread; a watcher
            // cancelled before it started would never run its finally and never close the socket.
            val watcher = launch(start = CoroutineStart.UNDISPATCHED) {
                try {
                    awaitCancellation()
                } finally {
                    socket.close()
                }
            }
            try {
                // Socket.connect treats 0 as no timeout, so a remaining 0.4 ms (0 whole ms) is
                // raised to 1; values beyond Int range are capped.
                socket.connect(address, timeout.inWholeMilliseconds.coerceIn(1, Int.MAX_VALUE.toLong()).toInt())
                true
            } catch (e: IOException) {
                false
            } finally {
                // Cancelling the watcher lets coroutineScope finish; its finally then closes the
                // socket a second time, which has no effect.
                watcher.cancel()
                socket.close()
            }
        }

    /**
     * One client per handle is kept for the life of this object, and its dns resolves on the same
     * network its sockets bind to.
     */
    private fun clientFor(network: Network): okhttp3.OkHttpClient = lanClients.getOrPut(network.networkHandle) {
        lanOkHttpClient(
            socketFactory = network.socketFactory,
            dns = { host -> network.getAllByName(host).toList() },
        )
    }

    private fun lanNetworks(): List<Pair<Network, LanTransport>> =
        connectivity.allNetworks.mapNotNull { network ->
            val capabilities = connectivity.getNetworkCapabilities(network) ?: return@mapNotNull null
            // Skip VPN networks.
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return@mapNotNull null
            // A network is skipped if it either carries the VPN transport or lacks NOT_VPN.
            if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) return@mapNotNull null
            network to transport(capabilities)
        }

    /**
     * Order decides ties: a network reporting both Wi-Fi and cellular is classed as WIFI.
     */
    private fun transport(capabilities: NetworkCapabilities): LanTransport = when {
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> LanTransport.WIFI
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> LanTransport.ETHERNET
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> LanTransport.CELLULAR
        else -> LanTransport.OTHER
    }
}
