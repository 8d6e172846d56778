/*
 * Hides the software keyboard when the owning disposable effect is disposed; with a null
 * controller nothing happens.
 */
package ai.elbedor.app.ui.login

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.platform.SoftwareKeyboardController

private class KeyboardHideResult(
    private val keyboard: SoftwareKeyboardController?,
) : DisposableEffectResult {
    override fun dispose() {
        keyboard?.hide()
    }
}
