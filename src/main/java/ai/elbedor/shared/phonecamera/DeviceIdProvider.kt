package ai.elbedor.shared.phonecamera

/** Device id used to identify this phone's camera. */
interface DeviceIdProvider {
    /**
     * Implementations may throw when no id exists, as the Android one does.
     */
    suspend fun deviceId(): String
}
