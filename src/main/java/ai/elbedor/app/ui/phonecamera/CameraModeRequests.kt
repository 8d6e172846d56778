/*
 * Maps a camera mode request and the phone camera state to a step: whether to select the tab, and
 * which request stays pending (null means none).
 */
package ai.elbedor.app.ui.phonecamera

import ai.elbedor.app.CameraModeRequest
import ai.elbedor.shared.phonecamera.DeviceCamera
import ai.elbedor.shared.phonecamera.PhoneCameraState

fun resolveCameraModeRequest(
    request: CameraModeRequest,
    state: PhoneCameraState
): CameraModeRequestStep {
    return if (
        state.deviceCamera == DeviceCamera.Unknown
    ) {
        // While the device camera is Unknown, a RESUME after an error is retried as OPEN; any
        // other request stays pending unchanged.
        val next = if (
            state.errorMessage != null &&
            request == CameraModeRequest.RESUME
        ) {
            CameraModeRequest.OPEN
        } else {
            request
        }

        CameraModeRequestStep(
            request = request,
            selectTab = false,
            next = next
        )
    } else {
        val hasBroadcastCamera = state.isAvailable &&
            state.broadcastCamera != null

        // Once the camera is known, only a RESUME with an available broadcast camera stays
        // pending.
        CameraModeRequestStep(
            request = request,
            selectTab = state.isAvailable,
            next = if (
                request == CameraModeRequest.RESUME &&
                hasBroadcastCamera
            ) {
                request
            } else {
                null
            }
        )
    }
}

fun shouldResumeBroadcast(state: PhoneCameraState): Boolean {
    return !state.broadcast.isActive &&
        state.broadcastCamera != null
}
