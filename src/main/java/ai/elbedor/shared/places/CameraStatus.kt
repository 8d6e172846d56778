/*
 * Derives three-way camera availability from an optional online flag and playback.
 */
package ai.elbedor.shared.places

fun cameraAvailability(isOnline: Boolean?, isPlaying: Boolean = false): CameraAvailability =
    when {
        // Playing overrides isOnline false.
        isPlaying || isOnline == true -> CameraAvailability.ONLINE
        isOnline == false -> CameraAvailability.OFFLINE
        else -> CameraAvailability.UNKNOWN
    }
