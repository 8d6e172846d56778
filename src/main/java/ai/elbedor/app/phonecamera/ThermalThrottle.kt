package ai.elbedor.app.phonecamera

import android.content.Context
import android.os.Build
import android.os.PowerManager
import androidx.core.content.ContextCompat
import java.util.concurrent.Executor

/**
 * Emits abstract degrade / restore signals as the device's thermal status escalates or
 * recovers. The host decides what degrading means. On API < 29 there is no thermal API,
 * so [start] is a no-op and nothing is ever reported.
 *
 * Signals are emitted on the main thread. Status LIGHT or below clears the degraded state;
 * SEVERE and worse set it; MODERATE keeps the current state. Redundant transitions are
 * suppressed.
 */
class ThermalThrottle(context: Context) {
    private val power: PowerManager? = context.getSystemService(PowerManager::class.java)

    /**
     * The listener runs on the main thread, and it is the only writer of degraded after start, so
     * the flag needs no locking.
     */
    private val executor: Executor = ContextCompat.getMainExecutor(context)
    private var listener: PowerManager.OnThermalStatusChangedListener? = null
    private var degraded = false

    /**
     * Begin listening. [onChange] is invoked on the main thread each time the degraded
     * state flips. No-op below API 29; a listener from an earlier call is replaced.
     */
    fun start(onChange: (degraded: Boolean) -> Unit) {
        // Unregister any earlier listener first, so repeated calls never leave two listeners
        // reporting into one degraded flag.
        stop()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        val pm = power ?: return
        // Each start begins undegraded. A first report of MODERATE therefore stays undegraded and
        // emits nothing.
        degraded = false
        val l = PowerManager.OnThermalStatusChangedListener { status ->
            val next = nextDegraded(status, degraded)
            if (next != degraded) {
                degraded = next
                onChange(next)
            }
        }
        listener = l
        pm.addThermalStatusListener(executor, l)
    }

    /** Stop listening. Safe to call when not listening. */
    fun stop() {
        val l = listener ?: return
        listener = null
        // The remove API only exists from API 29. Below that, start never sets a listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            power?.removeThermalStatusListener(l)
        }
    }

    companion object {
        /**
         * Hysteresis on thermal status. Degrade on SEVERE and up; clear only once the
         * phone has cooled back to LIGHT or below. MODERATE holds the current state.
         */
        internal fun nextDegraded(status: Int, current: Boolean): Boolean = when {
            // For example, SEVERE sets true. A later MODERATE with current true still returns
            // true, and only LIGHT or below returns false.
            status >= PowerManager.THERMAL_STATUS_SEVERE -> true
            status <= PowerManager.THERMAL_STATUS_LIGHT -> false   // cooled: recover
            else -> current                                        // MODERATE: hold
        }
    }
}
