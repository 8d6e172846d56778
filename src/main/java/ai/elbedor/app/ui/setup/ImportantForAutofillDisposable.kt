/*
 * Restores a view's saved autofill importance value when the owning Compose effect is disposed.
 */
package ai.elbedor.app.ui.setup

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

class ImportantForAutofillDisposable(
    private val view: View,
    private val previous: Int
) : DisposableEffectResult {
    override fun dispose() {
        view.importantForAutofill = previous
    }
}
