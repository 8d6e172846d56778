package ai.elbedor.app.ui.components

import ai.elbedor.app.R
import android.content.ActivityNotFoundException
import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource

private const val DOUBLE_TAP_WINDOW_MS = 1_000L

/**
 * Returns a function that opens a uri through [LocalUriHandler].
 *
 * Taps that come within [DOUBLE_TAP_WINDOW_MS] of the last accepted one are ignored. Failures to
 * open are shown as an error toast instead of being thrown.
 */
@Composable
fun rememberLinkOpener(): (String) -> Unit {
    val uriHandler = LocalUriHandler.current
    val toasts: AppToastState = LocalAppToast.current
    val noBrowser = stringResource(R.string.link_no_browser)
    val notOpened = stringResource(R.string.link_failed)
    // Any key change, such as new strings after a locale switch, builds a fresh opener and resets
    // the tap window.
    return remember(uriHandler, toasts, noBrowser, notOpened) {
        // Starts a full window in the past so the first tap is always accepted.
        var openedAt = -DOUBLE_TAP_WINDOW_MS
        return@remember fun(uri: String) {
            val now = SystemClock.elapsedRealtime()
            // Window example: accepted at 5000 ms, a tap at 5800 ms is ignored, one at 6000 ms is
            // accepted again.
            if (now - openedAt < DOUBLE_TAP_WINDOW_MS) return
            // Set before opening, so a failed open still blocks repeats for the window.
            openedAt = now
            try {
                uriHandler.openUri(uri)
            } catch (rejected: IllegalArgumentException) {
                // A missing app to open the uri shows up as IllegalArgumentException caused by
                // ActivityNotFoundException.
                toasts.show(
                    if (rejected.cause is ActivityNotFoundException) noBrowser else notOpened,
                    isError = true,
                )
            } catch (_: SecurityException) {
                toasts.show(notOpened, isError = true)
            }
        }
    }
}
