/*
 * Fetches the camera for one device id through the given API client.
 */
package ai.elbedor.shared.phonecamera

suspend fun cameraLookup(
    client: PhoneCameraApi,
    deviceId: String,
): DeviceCamera = client.deviceCamera(deviceId)
