package ai.elbedor.shared.auth

import ai.elbedor.shared.places.ElbedorPlace

/**
 * Состояние сессии: фаза, пользователь, помещения и камеры по помещениям.
 */
data class SessionState(
    val phase: SessionPhase = SessionPhase.LOGGED_OUT,
    val user: ElbedorUser? = null,
    val places: List<ElbedorPlace> = emptyList(),
    val cameras: Map<Long, PlaceCameras> = emptyMap(),
    /** Камеры, для которых открыта живая трансляция. */
    val playingCameraIds: Set<Long> = emptySet(),
    /** Общая ошибка сессии. Ошибки камер — per-place в cameras. */
    val errorMessage: String? = null,
)
