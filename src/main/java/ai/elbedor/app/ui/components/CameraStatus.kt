/*
 * Polls camera statuses for a place only while the screen is at least started, and maps each
 * camera availability to its label string resource.
 */
package ai.elbedor.app.ui.components

import ai.elbedor.app.R
import ai.elbedor.shared.auth.AppSession
import ai.elbedor.shared.places.CameraAvailability
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner

@Composable
internal fun PollCameraStatuses(session: AppSession, placeId: Long) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Any change of session, place or lifecycle owner cancels this effect and starts it again.
    LaunchedEffect(session, placeId, lifecycleOwner) {
        // Polling is cancelled when the lifecycle drops below STARTED and starts again when it
        // returns.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            session.pollCameraStatuses(placeId)
        }
    }
}

internal fun CameraAvailability.labelRes(): Int = when (this) {
    CameraAvailability.ONLINE -> R.string.camera_online
    CameraAvailability.OFFLINE -> R.string.camera_offline
    CameraAvailability.UNKNOWN -> R.string.camera_status_unknown
}
