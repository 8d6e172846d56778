package ai.elbedor.app

/** What a phone-camera launch asks of the Camera tab: open it, or open it and resume the broadcast. */
enum class CameraModeRequest {
    OPEN,
    RESUME,
}
