package ai.elbedor.shared.phonecamera

import ai.elbedor.shared.api.ApiException
import java.util.concurrent.CancellationException

/** Creates the phone camera for this device and records the device's link to it; the created camera
 *  is returned to the caller. */
internal suspend fun PhoneCameraMode.createAndLinkCamera(api: PhoneCameraApi, placeId: Long, cameraName: String, started: Long): Result<PhoneCamera> = try {
    val cam = api.createPhoneCamera(placeId, cameraName, deviceId())
    // The link is written before success is returned, so a write failure becomes Result.failure.
    createCameraWrite(started, DeviceCamera.Linked(cam))
    Result.success(cam)
} catch (e: CancellationException) {
    throw e // cancellation is never reported as a creation failure
} catch (e: Exception) {
    // A backend 409 means the camera is held by another account.
    if (e is ApiException && e.status == 409 && e.isBackendError) createCameraWrite(started, DeviceCamera.OtherAccount)
    // Every other exception, including the 409 case, is still returned as a failure.
    Result.failure(e)
}
