/*
 * On disposal, sets the activity's requested screen orientation back to the value held in
 * previous.
 */
package ai.elbedor.app.ui.phonecamera

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult

class RestoreOrientationDisposable(
    private val activity: Activity,
    private val previous: Int,
) : DisposableEffectResult {
    override fun dispose() {
        activity.requestedOrientation = previous
    }
}
