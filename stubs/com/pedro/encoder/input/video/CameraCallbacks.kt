// Stand-in for RootEncoder's camera callback types (com.pedro.encoder.input.video; not served by
// any registry): CameraCallbacks, CameraHelper.Facing and CameraOpenException.
package com.pedro.encoder.input.video

interface CameraCallbacks {
    fun onCameraOpened()

    fun onCameraChanged(facing: CameraHelper.Facing)

    fun onCameraDisconnected()

    fun onCameraError(error: String)
}

class CameraHelper {
    enum class Facing { BACK, FRONT }
}

class CameraOpenException(message: String) : RuntimeException(message)
