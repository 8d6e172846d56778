package ai.elbedor.app.phonecamera

/**
 * RTMP lifecycle signal fed into [PublishAttempt].
 */
internal sealed interface PublishEvent {
    /**
     * PublishAttempt.emit drops this until onConnectionStarted; only Frames passes earlier.
     */
    data object Connected : PublishEvent
    data object Disconnected : PublishEvent
    data object AuthFailed : PublishEvent
    data class Failed(val reason: String) : PublishEvent

    /** Bit rate reported by the SDK. */
    data class Bitrate(val bitsPerSecond: Long) : PublishEvent

    /** Frames per second reported by the SDK. */
    data class Frames(val fps: Int) : PublishEvent
}
