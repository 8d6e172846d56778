/*
 * Resolved camera mode request, whether to select its tab, and any follow-up request.
 */
package ai.elbedor.app.ui.phonecamera

import ai.elbedor.app.CameraModeRequest

data class CameraModeRequestStep(
    val request: CameraModeRequest,
    val selectTab: Boolean,
    val next: CameraModeRequest?
)
