/*
 * Function object that stops the given phone camera mode when invoked.
 */
package ai.elbedor.app.ui.phonecamera

import ai.elbedor.shared.phonecamera.PhoneCameraMode

internal class StopPhoneCameraFunction(
    private val phoneCamera: PhoneCameraMode,
) : () -> Unit {
    override fun invoke() {
        phoneCamera.stop()
    }
}
