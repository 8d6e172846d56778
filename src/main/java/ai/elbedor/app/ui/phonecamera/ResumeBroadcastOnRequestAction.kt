/*
 * Resumes a broadcast on request. It waits for the publisher's orientation to settle, returns
 * early unless the phone camera state calls for resuming, then starts at once or requests the
 * missing broadcast permissions.
 */
package ai.elbedor.app.ui.phonecamera

import ai.elbedor.app.ElbedorApplication
import ai.elbedor.shared.auth.AppSession
import android.content.Context

internal class ResumeBroadcastOnRequestAction(
    private val context: Context,
    private val app: ElbedorApplication,
    private val session: AppSession,
    private val starter: BroadcastStarter,
) {
    suspend operator fun invoke() {
        app.cameraPublisher.orientation.awaitSettled(RESUME_ORIENTATION_SETTLE_MS)
        if (!shouldResumeBroadcast(session.phoneCamera.state.value)) return
        val hasPermissions = context.hasBroadcastPermissions()
        if (hasPermissions) starter.start() else starter.request()
    }
}
