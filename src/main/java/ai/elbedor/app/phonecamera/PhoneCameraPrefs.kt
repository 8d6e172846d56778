package ai.elbedor.app.phonecamera

import android.content.Context
import android.provider.Settings
import androidx.core.content.edit

/**
 * What needs remembering between process runs: whether the user last had a broadcast live, which
 * boot that broadcast was for, and which one-time prompts have already been shown.
 */
class PhoneCameraPrefs(context: Context) {
    /**
     * Keeping only the application context means an Activity passed in is not retained by this
     * object.
     */
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /** True if a broadcast was live when the previous process state ended. */
    var broadcastWasActive: Boolean
        get() = prefs.getBoolean(KEY_WAS_ACTIVE, false)
        set(value) {
            prefs.edit { putBoolean(KEY_WAS_ACTIVE, value) }
        }

    /**
     * ``Settings.Global.BOOT_COUNT`` at the moment ``broadcastWasActive`` became true, or
     * [NO_BOOT] if it has never been recorded.
     */
    fun getBroadcastBoot(): Int = prefs.getInt(KEY_BOOT, NO_BOOT)

    /**
     * Records one broadcast observation. An active sample also stores the current boot; an
     * inactive ``initial`` sample in the boot right after the stored one leaves everything as is.
     */
    fun recordBroadcast(active: Boolean, initial: Boolean) {
        // Read once so the boot stored on an active sample is the same one that was compared.
        val currentBoot = currentBoot(appContext)
        when (nextWasActive(active, initial, getBroadcastBoot(), currentBoot)) {
            null -> return
            true -> prefs.edit {
                putBoolean(KEY_WAS_ACTIVE, true)

                // Remember which boot the broadcast was live in.
                putInt(KEY_BOOT, currentBoot)
            }
            // Only the flag is cleared; the stored boot stays for the next initial comparison.
            false -> prefs.edit { putBoolean(KEY_WAS_ACTIVE, false) }
        }
    }

    /** Whether notifications have already been asked for. */
    var notificationsAsked: Boolean
        get() = prefs.getBoolean(KEY_NOTIFICATIONS_ASKED, false)
        set(value) {
            prefs.edit { putBoolean(KEY_NOTIFICATIONS_ASKED, value) }
        }

    /** Whether the battery-optimization prompt has already been shown. */
    var batteryPromptShown: Boolean
        get() = prefs.getBoolean(KEY_BATTERY_PROMPT, false)
        set(value) {
            prefs.edit { putBoolean(KEY_BATTERY_PROMPT, value) }
        }

    companion object {
        private const val FILE = "phone_camera"
        private const val KEY_WAS_ACTIVE = "broadcastWasActive"
        private const val KEY_BOOT = "broadcastBoot"
        private const val KEY_NOTIFICATIONS_ASKED = "notificationsAsked"
        private const val KEY_BATTERY_PROMPT = "batteryPromptShown"
        const val NO_BOOT = -1

        /**
         * Applies one observation to [recordBroadcast]'s durable fields.
         *
         * An active sample always yields true, a non-initial inactive sample false. An inactive
         * initial sample in the boot directly after the stored one is ignored.
         *
         * ``null`` means leave SharedPreferences untouched.
         */
        internal fun nextWasActive(
            active: Boolean,
            initial: Boolean,
            storedBoot: Int,
            currentBoot: Int,
        ): Boolean? = when {
            active -> true
            !initial -> false
            // Example: stored 41 and current 42 give null; current 43, or NO_BOOT on either side,
            // falls through to false.
            storedBoot != NO_BOOT && currentBoot != NO_BOOT && currentBoot == storedBoot + 1 -> null
            else -> false
        }

        /**
         * Falls back to NO_BOOT where no boot count is readable, so an inactive initial sample
         * then always clears the flag.
         */
        internal fun currentBoot(context: Context): Int =
            Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, NO_BOOT)
    }
}
