/*
 * Tracks the device's default network as DefaultNetwork values (handle, cellular transport,
 * validated) through a shared flow fed by a ConnectivityManager default-network callback.
 * current() gives a one-shot snapshot. The companion's describe builds the values for both.
 * retryRegistration restarts the callback after runtime failures. transition compares two
 * successive values.
 */
package ai.elbedor.app.phonecamera

import ai.elbedor.shared.live.ReconnectPolicy
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.retryWhen
import kotlinx.coroutines.flow.shareIn

class DefaultNetworkMonitor(context: Context, scope: CoroutineScope) {
    /**
     * Null when the service is unavailable; the flow then emits a single null, and current()
     * always returns null.
     */
    private val connectivity: ConnectivityManager? =
        context.getSystemService(ConnectivityManager::class.java)

    /**
     * conflate keeps only the newest value, distinctUntilChanged drops equal repeats, and shareIn
     * with WhileSubscribed keeps one callback registered only while subscribers exist, replaying
     * the last value to new ones.
     */
    val network: Flow<DefaultNetwork?> = callbackFlow {
        val manager = connectivity
        if (manager == null) {
            trySend(null)
            // awaitClose keeps the flow open until cancelled; callbackFlow fails with
            // IllegalStateException if its block returns without it.
            awaitClose()
            return@callbackFlow
        }

        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(
                network: Network,
                capabilities: NetworkCapabilities,
            ) {
                // A validation change re-emits for the same network, so the handle can stay while
                // isValidated flips.
                trySend(describe(network, capabilities))
            }

            override fun onLost(network: Network) {
                trySend(null)
            }
        }
        manager.registerDefaultNetworkCallback(callback)
        awaitClose { manager.unregisterNetworkCallback(callback) }
    }
        .conflate()
        .retryRegistration { Log.w(LOG_TAG, "Default network callback not registered", it) }
        .distinctUntilChanged()
        .shareIn(scope, SharingStarted.WhileSubscribed(), replay = 1)

    /**
     * Returns null if any lookup step yields null.
     */
    fun current(): DefaultNetwork? {
        val manager = connectivity ?: return null
        val network = manager.activeNetwork ?: return null
        val capabilities = manager.getNetworkCapabilities(network) ?: return null
        return describe(network, capabilities)
    }

    companion object {
        private const val LOG_TAG = "ElbedorNetwork"
        private val REGISTRATION_RETRY = ReconnectPolicy(Int.MAX_VALUE)

        internal fun Flow<DefaultNetwork?>.retryRegistration(
            onFailure: (RuntimeException) -> Unit,
        ): Flow<DefaultNetwork?> =
            retryWhen { cause, attempt ->
                if (cause !is RuntimeException) return@retryWhen false
                // Only RuntimeExceptions are retried; other causes end the flow with the error.
                // attempt starts at 0, so the first wait asks the policy for attempt 1.
                onFailure(cause)
                delay(REGISTRATION_RETRY.delay(attempt.toInt() + 1))
                true
            }

        private fun describe(
            network: Network,
            capabilities: NetworkCapabilities,
        ) = DefaultNetwork(
            network.networkHandle,
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR),
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
        )

        /**
         * Example: previous handle 5 unvalidated, next handle 5 validated gives RESTORED; next
         * handle 7 gives CHANGED; next null gives NONE.
         */
        fun transition(previous: DefaultNetwork?, next: DefaultNetwork?): NetworkTransition =
            when {
                next == null -> NetworkTransition.NONE
                previous == null || next.handle != previous.handle -> NetworkTransition.CHANGED
                !previous.isValidated && next.isValidated -> NetworkTransition.RESTORED
                else -> NetworkTransition.NONE
            }
    }
}
