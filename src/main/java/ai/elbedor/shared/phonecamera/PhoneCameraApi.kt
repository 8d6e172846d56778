package ai.elbedor.shared.phonecamera

/**
 * Server API the broadcaster needs: the place list plus the phone-camera broadcast lifecycle
 * (find-or-create the phone's camera, start a publish session, stop it).
 */
interface PhoneCameraApi {
    /**
     * Returns the created camera. currentPhoneCamera, startPublishSession and stopPublishSession
     * take the same deviceId parameter.
     */
    suspend fun createPhoneCamera(
        placeId: Long,
        cameraName: String,
        deviceId: String,
    ): PhoneCamera

    /** The camera registered for this device. */
    suspend fun currentPhoneCamera(deviceId: String): PhoneCamera?

    /** Places we can pick for the phone's camera. */
    suspend fun phoneCameraPlaces(): List<PhoneCameraPlace>

    /** Starts a broadcast session. */
    suspend fun startPublishSession(
        camera: PhoneCamera,
        deviceId: String,
    ): PublishSession

    /** Stops the broadcast session. */
    suspend fun stopPublishSession(
        camera: PhoneCamera,
        deviceId: String,
    )
}
