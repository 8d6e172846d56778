/*
 * Serializable camera record whose optional fields default to null when absent from the JSON;
 * thumbnailUrl hands the thumbnail value and the configured API base URL to MediaUrls.resolve.
 */
package ai.elbedor.shared.places

import ai.elbedor.shared.api.MediaUrls
import ai.elbedor.shared.config.AppConfig
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ElbedorCamera(
    val id: Long,
    @SerialName("camera_name") val cameraName: String,
    @SerialName("is_online") val isOnline: Boolean? = null,
    @SerialName("thumbnail_from_camera") val thumbnail: String? = null,
    @SerialName("media_proxy_live_hls_url") val liveHlsUrl: String? = null,
) {

    fun thumbnailUrl(config: AppConfig): String? =
        MediaUrls.resolve(thumbnail, config.apiBaseUrl)

    /**
     * Empty and null URLs both count as no live stream.
     */
    val hasLiveStream: Boolean get() = !liveHlsUrl.isNullOrEmpty()
}
