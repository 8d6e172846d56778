package ai.elbedor.app.phonecamera

import ai.elbedor.app.ElbedorApplication
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class PhoneCameraBootReceiver : BroadcastReceiver() {

    enum class StoppedNotice { NONE, SILENT, NOTIFY }

    override fun onReceive(context: Context, intent: Intent) {
        val prefs = PhoneCameraPrefs(context)
        val app = context.applicationContext as? ElbedorApplication
        val notice =
            stoppedNotice(
                action = intent.action,
                wasActive = prefs.broadcastWasActive,
                isBroadcasting = app?.isBroadcastServiceNeeded?.value == true,
                canNotify = PhoneCameraNotifications.canNotify(context),
                storedBoot = prefs.getBroadcastBoot(),
                currentBoot = PhoneCameraPrefs.currentBoot(context),
            )
        if (notice == StoppedNotice.NONE) return
        // Both SILENT and NOTIFY clear the flag, so a later boot or replace does not report the
        // same stop again.
        prefs.broadcastWasActive = false
        if (notice == StoppedNotice.NOTIFY) PhoneCameraNotifications.showStopped(context)
    }

    companion object {
        /**
         * Decides how a broadcast that was active before a boot or package replace is reported:
         * not at all, by clearing the flag silently, or with a notification. A boot id of -1 is
         * treated as unknown.
         */
        internal fun stoppedNotice(
            action: String?,
            wasActive: Boolean,
            isBroadcasting: Boolean,
            canNotify: Boolean,
            storedBoot: Int,
            currentBoot: Int,
        ): StoppedNotice {
            // The result is null when either boot id is -1. For example, stored 4 and current 5
            // give 1.
            val bootsElapsed =
                if (storedBoot != PhoneCameraPrefs.NO_BOOT && currentBoot != PhoneCameraPrefs.NO_BOOT) {
                    currentBoot - storedBoot
                } else null
            val surviving =
                when (action) {
                    // After a boot, the flag counts as surviving only if it was written in the
                    // previous boot. After a package replace, it must have been written in the
                    // same boot. An unknown count counts as surviving.
                    Intent.ACTION_BOOT_COMPLETED -> bootsElapsed == null || bootsElapsed == 1
                    Intent.ACTION_MY_PACKAGE_REPLACED -> bootsElapsed == null || bootsElapsed == 0
                    else -> return StoppedNotice.NONE
                }
            if (!wasActive || isBroadcasting) return StoppedNotice.NONE
            if (action == Intent.ACTION_MY_PACKAGE_REPLACED && bootsElapsed == 1) {
                // A package replace one boot after the stored start leaves the flag as it is.
                return StoppedNotice.NONE
            }
            return when {
                // A flag written in some other boot is cleared without notifying.
                !surviving -> StoppedNotice.SILENT
                !canNotify -> StoppedNotice.SILENT
                else -> StoppedNotice.NOTIFY
            }
        }
    }
}
