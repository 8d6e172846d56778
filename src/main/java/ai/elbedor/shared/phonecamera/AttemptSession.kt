package ai.elbedor.shared.phonecamera

import kotlinx.coroutines.CoroutineScope

/** One attempt's publish session request for [camera] on this device. */
internal fun startSession(api: PhoneCameraApi, camera: PhoneCamera, deviceId: String): suspend CoroutineScope.() -> PublishSession =
    { api.startPublishSession(camera, deviceId) }
