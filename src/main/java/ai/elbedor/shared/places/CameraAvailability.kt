package ai.elbedor.shared.places

/** Availability state of a camera. */
enum class CameraAvailability { ONLINE, OFFLINE, UNKNOWN }
