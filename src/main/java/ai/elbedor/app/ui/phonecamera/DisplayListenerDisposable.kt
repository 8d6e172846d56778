/*
 * Ends a Compose disposable effect by unregistering a display listener; with no DisplayManager,
 * disposing does nothing.
 */
package ai.elbedor.app.ui.phonecamera

import android.hardware.display.DisplayManager
import androidx.compose.runtime.DisposableEffectResult

class DisplayListenerDisposable(
    private val displays: DisplayManager?,
    private val listener: DisplayManager.DisplayListener,
) : DisposableEffectResult {
    override fun dispose() {
        displays?.unregisterDisplayListener(listener)
    }
}
