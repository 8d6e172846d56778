package ai.elbedor.app.ui.phonecamera

import ai.elbedor.app.ui.components.appSettingsIntent
import ai.elbedor.app.ui.components.openAppSettings
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

/**
 * Where to send the user to let the app run in the background.
 *
 * There is no supported API for this. Stock Android answers
 * [android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS]; some
 * OEM forks answer to private activities instead. So each manufacturer keeps an
 * ordered candidate list, every entry is guarded, and the generic
 * battery-optimisation page is the floor.
 */
object BatterySettings {

    /**
     * Whether the app is exempt from battery optimisation. Always false on ColorOS;
     * true when no [PowerManager] is available.
     */
    fun isUnrestricted(context: Context): Boolean {
        // On ColorOS the system flag is never consulted, so the app is always reported as
        // restricted there.
        if (isColorOs()) return false
        // With no PowerManager there is nothing to query, so the app counts as unrestricted.
        val power = context.getSystemService(PowerManager::class.java) ?: return true
        return power.isIgnoringBatteryOptimizations(context.packageName)
    }

    /**
     * Open the most specific page this device offers.
     *
     * @return false only when even the app page is unreachable.
     */
    fun open(context: Context): Boolean {
        // Stops at the first page that starts; a candidate that throws is skipped.
        for (candidate in candidates(context)) {
            if (tryStart(context, candidate)) return true
        }
        // Reached only when every candidate, the generic page included, failed to start.
        return context.openAppSettings()
    }

    /** Forked devices first, the generic page last. Order is the fallback order. */
    private fun candidates(context: Context): List<Intent> {
        // Matched case-insensitively. An unlisted manufacturer that is not ColorOS gets only the
        // generic page.
        val forked = when (Build.MANUFACTURER.lowercase()) {
            "huawei", "honor" -> listOf(
                component(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
                ),
                component(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.optimize.process.ProtectActivity",
                ),
            )
            "xiaomi", "poco", "redmi" -> listOf(
                component(
                    "com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity",
                ),
            )
            // On ColorOS the app's own settings page comes first.
            else -> if (isColorOs()) listOf(context.appSettingsIntent()) else emptyList()
        }
        // The generic battery-optimisation page always goes last.
        return forked + Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
    }

    /** ColorOS reports a manufacturer of "OPPO", "Realme" or "OnePlus". */
    fun isColorOs(): Boolean = isColorOsDevice(Build.MANUFACTURER, Build.VERSION.SDK_INT)

    /**
     * Treats OPPO and Realme on Android 12 and later, and OnePlus on Android 13
     * and later, as ColorOS.
     */
    fun isColorOsDevice(manufacturer: String, sdk: Int): Boolean =
        when (manufacturer.lowercase()) {
            "oneplus" -> sdk >= Build.VERSION_CODES.TIRAMISU
            "oppo", "realme" -> sdk >= Build.VERSION_CODES.S
            else -> false
        }

    /**
     * An explicit component, so starting it throws when that package or activity is absent.
     */
    private fun component(packageName: String, className: String): Intent =
        Intent().setComponent(ComponentName(packageName, className))

    private fun tryStart(context: Context, intent: Intent): Boolean = try {
        // NEW_TASK lets this start from a non-Activity context, which otherwise throws.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (_: ActivityNotFoundException) {
        // The activity is missing on this device; the next candidate is tried.
        false
    } catch (_: SecurityException) {
        // The activity exists but may not be started by this app.
        false
    }
}
