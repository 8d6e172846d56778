package ai.elbedor.app.ui.components

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/** The system App info screen for this app. */
fun Context.appSettingsIntent(): Intent = Intent(
    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
    Uri.fromParts("package", packageName, null),
)

/** Opens the system App info screen. Returns false if it could not be opened, so the
 *  caller can fall back. */
fun Context.openAppSettings(): Boolean =
    try {
        // NEW_TASK lets this start from a non-Activity Context, where starting without it throws.
        startActivity(appSettingsIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (e: ActivityNotFoundException) {
        // A missing settings screen or a refused launch returns false instead of propagating.
        false
    } catch (e: SecurityException) {
        false
    }
