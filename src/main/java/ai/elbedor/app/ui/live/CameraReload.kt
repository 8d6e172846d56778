package ai.elbedor.app.ui.live

import ai.elbedor.shared.auth.AppSession

/**
 * Re-reads the camera list of the place. `suspend` because [AppSession.reloadCameras] is; the
 * caller launches it.
 */
internal suspend fun reloadCamerasOnStart(
    session: AppSession,
    placeId: Long,
) {
    // Returns only after reloadCameras returns, so callers can await it.
    session.reloadCameras(placeId)
}
