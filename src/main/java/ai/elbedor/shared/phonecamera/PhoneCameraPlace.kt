package ai.elbedor.shared.phonecamera

import kotlinx.serialization.Serializable

/** Упрощённая проекция места для пикера/списков. */
@Serializable
data class PhoneCameraPlace(
    val id: Long,
    val title: String,
)
