/*
 * Re-runs a caller's retry action when a failed load might now succeed. A default-network callback
 * bumps a Compose counter when a different internet-capable network becomes default, or the same
 * one gains validation. That count and the failure flag key an effect that asks a remembered
 * NetworkRetryGate, with the current elapsed-realtime clock, whether to call the latest retry
 * lambda.
 */
package ai.elbedor.app.ui.components

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import kotlin.time.Duration.Companion.milliseconds

private const val LOG_TAG = "ElbedorNetwork"

/**
 * Calls [retry], as [NetworkRetryGate] decides, whenever [failed] or the count of *default*
 * network changes changes.
 */
@Composable
fun RetryOnNetworkChange(failed: Boolean, retry: () -> Unit) {
    val changes = rememberNetworkChanges()
    // Decides whether the current failure state and network change count warrant a retry.
    val gate = remember { NetworkRetryGate() }
    // The effect restarts only on its keys, so a new retry lambda from recomposition is picked up
    // here without relaunching it.
    val currentRetry by rememberUpdatedState(retry)
    // Relaunches whenever either key changes, including failed turning false; the gate alone
    // filters these.
    LaunchedEffect(changes, failed) {
        if (gate.shouldRetry(failed, changes, SystemClock.elapsedRealtime().milliseconds)) currentRetry()
    }
}

/** Monotonically increasing count of network changes, 0 initially. */
@Composable
private fun rememberNetworkChanges(): Int {
    val context = LocalContext.current
    val changes = remember { mutableIntStateOf(0) }
    DisposableEffect(context) {
        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        val active = manager.activeNetwork
        val activeCapabilities = active?.let { manager.getNetworkCapabilities(it) }
        // Seeding with the current internet-capable default makes the callback's first report
        // about that same network count only if it newly validates. For example, an unvalidated
        // start later reported validated gives count 1.
        var baseline: Network? = active?.takeIf {
            activeCapabilities?.hasInternet() == true
        }
        var baselineValidated = activeCapabilities?.isValidated() == true
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                if (!capabilities.hasInternet()) {
                    // Dropping the baseline makes the next internet-capable report, even for this
                    // same network, count as a change.
                    if (network == baseline) baseline = null
                    return
                }
                val validated = capabilities.isValidated()
                // A VALIDATED promotion of the same network counts as a change;
                // re-announcing VALIDATED does not.
                val isChange = network != baseline || (validated && !baselineValidated)
                baseline = network
                baselineValidated = validated
                if (isChange) changes.intValue++
            }

            override fun onLost(network: Network) {
                if (network == baseline) baseline = null
            }
        }
        // Registration may throw; registering is best-effort (the caller's failed-flag
        // retry still works without it).
        val registered = try {
            // Callbacks arrive on the main looper, so baseline and baselineValidated are only
            // touched from that thread.
            manager.registerDefaultNetworkCallback(callback, Handler(Looper.getMainLooper()))
            true
        } catch (e: RuntimeException) {
            Log.w(LOG_TAG, "Default network callback not registered", e)
            false
        }
        onDispose {
            if (registered) manager.unregisterNetworkCallback(callback)
        }
    }
    // Reading intValue here subscribes the caller, so each increment recomposes it with the new
    // count.
    return changes.intValue
}

private fun NetworkCapabilities.hasInternet(): Boolean =
    hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)

private fun NetworkCapabilities.isValidated(): Boolean =
    hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
