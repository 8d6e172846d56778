@file:JvmName("AppSessionKt")

package ai.elbedor.shared.auth

import ai.elbedor.shared.places.ElbedorCamera
import ai.elbedor.shared.places.CameraAvailability
import ai.elbedor.shared.places.cameraAvailability

/**
 * Доступность одной камеры для сессии: онлайн-статус берётся с самой камеры,
 * а «играет» — по `SessionState.playingCameraIds`.
 */
fun SessionState.availabilityOf(camera: ElbedorCamera): CameraAvailability =
    cameraAvailability(
        camera.isOnline,
        camera.id in playingCameraIds,
    )

/** Сессия уже есть: загружается или готова. */
fun SessionPhase.hasSession(): Boolean = this == SessionPhase.LOADING || this == SessionPhase.READY
