package ai.elbedor.app.ui

import ai.elbedor.shared.config.AppConfig
import android.content.Intent
import android.os.Build

/**
 * What an explicit launch asked for.
 */
sealed interface LaunchRequest {

    /**
     * A deep link to [url].
     */
    data class DeepLink(val url: String) : LaunchRequest

    /**
     * Open the phone camera, resuming the previous session when [resume] is set.
     */
    data class PhoneCamera(val resume: Boolean) : LaunchRequest

    /**
     * Launcher-only debug settings: a [loginCode] and URL overrides for the current run.
     */
    data class Debug(
        val loginCode: String? = null,
        val apiUrl: String? = null,
        val webUrl: String? = null,
    ) : LaunchRequest {
        /**
         * loginCode is not an override, so a Debug with only a login code reports false.
         */
        val hasOverrides: Boolean get() = apiUrl != null || webUrl != null

        /** This config with the requested URL overrides applied. */
        fun applyTo(config: AppConfig): AppConfig = config.copy(
            overrides = config.overrides.copy(
                apiBaseUrl = apiUrl ?: config.overrides.apiBaseUrl,
                webUrl = webUrl ?: config.overrides.webUrl,
            ),
        )

        companion object {
            // From Android 14 on, isTrustedLauncher accepts only a launchedBy equal to this
            // package name.
            const val SHELL_PACKAGE = "com.android.shell"

            /**
             * Whether a launch from [launchedBy] may be believed: always below Android 14,
             * and from 14 on only when the caller is the shell.
             */
            fun isTrustedLauncher(sdkInt: Int, launchedBy: String?): Boolean =
                sdkInt < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || launchedBy == SHELL_PACKAGE
        }
    }

    /**
     * isReplay tests a single bit: any flag set that includes FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY
     * returns true, whatever else is set.
     */
    companion object {
        /**
         * The phone-camera request implied by launching, or null when nothing is asked for.
         * A null action or a component that is not the phone-camera launch stub opens nothing.
         */
        fun phoneCamera(componentClassName: String?, action: String?): PhoneCamera? = when {
            // The component is checked first, so a phone-camera action sent to any other component
            // yields null.
            componentClassName != "ai.elbedor.app.PhoneCameraLaunch" -> null
            // Actions must match exactly. A null or unknown action on the stub yields null.
            action == "ai.elbedor.app.phonecamera.RESUME" -> PhoneCamera(resume = true)
            action == "ai.elbedor.app.phonecamera.OPEN" -> PhoneCamera(resume = false)
            else -> null
        }

        /** Whether the launch was replayed from the recents / history stack. */
        fun isReplay(intentFlags: Int): Boolean =
            intentFlags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != 0
    }
}
