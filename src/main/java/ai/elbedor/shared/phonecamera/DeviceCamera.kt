package ai.elbedor.shared.phonecamera

/** What the camera picker shows after looking this phone's camera up. */
sealed interface DeviceCamera {
    data class Linked(val camera: PhoneCamera) : DeviceCamera
    data object OtherAccount : DeviceCamera
    data object None : DeviceCamera
    data object Unknown : DeviceCamera
}
