package ai.elbedor.shared.phonecamera

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Encoder and stream settings for a publish session. */
@Serializable
data class PublishSession(
    val url: String,
    @SerialName("max_bitrate_kbps") val maxBitrateKbps: Int,
    @SerialName("audio_bitrate_kbps") val audioBitrateKbps: Int,
    val width: Int,
    val height: Int,
    val fps: Int,
    @SerialName("keyframe_interval_s") val keyframeIntervalSeconds: Int,
    val audio: Boolean,
) {
    // The URL's query string is left out of the printed form.
    override fun toString(): String = "PublishSession(" +
        "url=${url.substringBefore('?')}, maxBitrateKbps=$maxBitrateKbps, " +
        "audioBitrateKbps=$audioBitrateKbps, width=$width, height=$height, fps=$fps, " +
        "keyframeIntervalSeconds=$keyframeIntervalSeconds, audio=$audio)"
}
