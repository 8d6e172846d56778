package ai.elbedor.shared.places

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Live status of a camera.
 *
 * [isOnline] and [thumbnail] are optional and default to null when absent.
 */
@Serializable
data class CameraLiveStatus(
    @SerialName("camera_id") val cameraId: Long,
    @SerialName("is_online") val isOnline: Boolean? = null,
    @SerialName("thumbnail_from_camera") val thumbnail: String? = null,
)
