/*
 * Display listener that copies the broadcast orientation of the view's own display into a Compose
 * state. Events for other displays are ignored, as are events while the view has no display and
 * display additions or removals.
 */
package ai.elbedor.app.ui.phonecamera

import ai.elbedor.app.phonecamera.BroadcastOrientation
import android.hardware.display.DisplayManager
import android.view.View
import androidx.compose.runtime.MutableState

class ScreenOrientationListener(
    private val view: View,
    private val orientation: MutableState<BroadcastOrientation>,
) : DisplayManager.DisplayListener {
    override fun onDisplayChanged(displayId: Int) {
        val display = view.display
        if (display != null && display.displayId == displayId) {
            orientation.value = display.broadcastOrientation()
        }
    }

    override fun onDisplayAdded(displayId: Int) = Unit

    override fun onDisplayRemoved(displayId: Int) = Unit
}
