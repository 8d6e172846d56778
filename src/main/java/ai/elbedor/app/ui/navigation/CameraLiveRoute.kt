/*
 * Serializable navigation route whose only arguments are a place id and a camera id.
 */
package ai.elbedor.app.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data class CameraLiveRoute(
    val placeId: Long,
    val cameraId: Long,
)
