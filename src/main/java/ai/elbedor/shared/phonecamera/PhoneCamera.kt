package ai.elbedor.shared.phonecamera

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The phone's broadcast camera. Owned by a place on the server. */
@Serializable
data class PhoneCamera(
    @SerialName("camera_id") val cameraId: Long,
    @SerialName("place_id") val placeId: Long,
    @SerialName("camera_name") val cameraName: String,
    @SerialName("can_broadcast") val canBroadcast: Boolean,
)
