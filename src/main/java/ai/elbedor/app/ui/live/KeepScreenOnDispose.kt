package ai.elbedor.app.ui.live

import android.view.View

import androidx.compose.runtime.DisposableEffectResult

/** Lets the screen turn off again once the effect leaves the composition. */
class KeepScreenOnDispose(
    private val view: View,
) : DisposableEffectResult {
    override fun dispose() {
        // Clearing the flag lets the screen time out normally again.
        view.keepScreenOn = false
    }
}
