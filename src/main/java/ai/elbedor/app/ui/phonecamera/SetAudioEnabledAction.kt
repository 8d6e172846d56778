/*
 * Suspending action that switches the phone camera's audio on or off to a fixed value.
 */
package ai.elbedor.app.ui.phonecamera

import ai.elbedor.shared.auth.AppSession

internal class SetAudioEnabledAction(
    private val session: AppSession,
    private val enabled: Boolean,
) {
    suspend operator fun invoke() {
        session.phoneCamera.setAudioEnabled(enabled)
    }
}
