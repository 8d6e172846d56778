package ai.elbedor.shared.auth

import ai.elbedor.shared.places.ElbedorCamera
import kotlin.time.Duration

/**
 * Камеры одного помещения вместе с состоянием их загрузки.
 *  - statusCheckedAt — карта id-камеры → момент, когда её статус проверялся в последний раз.
 *  - statusRequest — счётчик запросов обновления статуса.
 */
data class PlaceCameras(
    val cameras: List<ElbedorCamera> = emptyList(),
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    internal val statusCheckedAt: Map<Long, Duration> = emptyMap(),
    internal val statusRequest: Long = 0L,
)
