/*
 * Disposable effect result for effects that have nothing to release on disposal.
 */
package ai.elbedor.app.ui.phonecamera

import androidx.compose.runtime.DisposableEffectResult

class NoOpDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
