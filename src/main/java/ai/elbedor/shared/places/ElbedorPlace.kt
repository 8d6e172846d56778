/*
 * Serializable place record whose optional fields default to null when absent; imageUrl hands the
 * image value and the configured API base URL to MediaUrls.resolve.
 */
package ai.elbedor.shared.places

import ai.elbedor.shared.api.MediaUrls
import ai.elbedor.shared.config.AppConfig
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ElbedorPlace(
    val id: Long,
    val title: String,
    val address: String? = null,
    val image: String? = null,
    @SerialName("cameras_count") val camerasCount: Int? = null,
) {

    fun imageUrl(config: AppConfig): String? =
        MediaUrls.resolve(image, config.apiBaseUrl)
}
