/*
 * Disposable effect result that clears the view's keep-screen-on flag when the effect leaves
 * composition.
 */
package ai.elbedor.app.ui.phonecamera

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

class KeepScreenOnDisposable(
    private val view: View,
) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
    }
}
