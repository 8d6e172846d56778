package ai.elbedor.shared.auth

import ai.elbedor.shared.places.CameraLiveStatus
import ai.elbedor.shared.places.CameraStatusPolling
import ai.elbedor.shared.places.ElbedorCamera
import kotlin.time.Duration

/** Applies the freshest statuses onto the cameras already on screen. */
fun PlaceCameras.withLiveStatuses(
    statuses: List<CameraLiveStatus>,
    request: Long,
    now: Duration,
): PlaceCameras {
    // A slower response from an older request must not win over a completed newer one.
    if (request <= statusRequest) return this
    // With duplicate camera ids in the response, the last entry wins.
    val byId = statuses.associateBy { it.cameraId }
    // Cameras absent from this response keep their previous check time.
    val checkedAtByCameraId = statusCheckedAt.toMutableMap()
    val refreshed =
        cameras.map { camera ->
            val status = byId[camera.id] ?: return@map camera
            // Only a definite online answer re-stamps the check time.
            status.isOnline?.let { checkedAtByCameraId[camera.id] = now }
            camera.copy(
                isOnline = status.isOnline ?: camera.isOnline,
                thumbnail = status.thumbnail?.takeIf { it.isNotEmpty() } ?: camera.thumbnail,
            )
        }
    return copy(
        cameras = refreshed,
        statusCheckedAt = checkedAtByCameraId,
        statusRequest = request,
    )
}

/** Applies a cabinet reload without forcing all fresh cameras to wait for live status. */
fun PlaceCameras.withLoadedCameras(
    fresh: List<ElbedorCamera>,
    request: Long,
    now: Duration,
): PlaceCameras {
    // A request number above the last one applied marks a manual refresh. An equal or older number
    // is an ordinary reload.
    val isManualRefresh = request > statusRequest
    val oldCamerasById = cameras.associateBy { it.id }
    // Built from scratch, so cameras missing from the fresh list drop their check times.
    val checkedAtByCameraId = mutableMapOf<Long, Duration>()
    val merged = fresh.map { camera ->
        val oldCamera = oldCamerasById[camera.id]
        val verifiedOnline = oldCamera?.isOnline
        val verifiedAt = statusCheckedAt[camera.id]
        // New cameras and manual refreshes show the freshly loaded thumbnail.
        val visibleThumbnail = if (!isManualRefresh && oldCamera != null) {
            oldCamera.thumbnail ?: camera.thumbnail // keep a still already seen
        } else {
            camera.thumbnail
        }
        when {
            // A manual refresh takes the freshly loaded online value and stamps it now.
            isManualRefresh && camera.isOnline != null -> {
                checkedAtByCameraId[camera.id] = now
                camera.copy(
                    thumbnail = visibleThumbnail,
                )
            }

            // Ordinary cabinet reload keeps an already verified status and its age.
            verifiedOnline != null && verifiedAt != null -> {
                checkedAtByCameraId[camera.id] = verifiedAt
                camera.copy(
                    isOnline = verifiedOnline,
                    thumbnail = visibleThumbnail,
                )
            }

            else -> camera.copy(
                isOnline = null,
                thumbnail = visibleThumbnail,
            )
        }
    }
    // maxOf stops the counter moving backwards, so an older status response is still rejected
    // afterwards.
    return PlaceCameras(
        cameras = merged,
        statusCheckedAt = checkedAtByCameraId,
        statusRequest = maxOf(request, statusRequest),
    )
}

/** Hides a status only when the shared poller also considers it already old. */
fun PlaceCameras.withoutStaleStatuses(now: Duration): PlaceCameras {
    // Strictly greater: a status exactly STALE_AFTER old is still shown.
    val stale = statusCheckedAt.filterValues { checkedAt ->
        now - checkedAt > CameraStatusPolling.STALE_AFTER
    }.keys
    // With nothing stale, the same instance is returned unchanged.
    if (stale.isEmpty()) return this
    return copy(
        cameras = cameras.map { camera ->
            if (camera.id in stale) camera.copy(
                isOnline = null,
            ) else camera
        },
        statusCheckedAt = statusCheckedAt - stale,
    )
}
