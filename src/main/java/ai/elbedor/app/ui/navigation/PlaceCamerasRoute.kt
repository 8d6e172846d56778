/*
 * Serializable navigation route carrying only the id of one place.
 */
package ai.elbedor.app.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data class PlaceCamerasRoute(
    val placeId: Long,
)
