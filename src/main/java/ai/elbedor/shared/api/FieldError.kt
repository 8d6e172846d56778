package ai.elbedor.shared.api

import kotlinx.serialization.Serializable

/**
 * Одна ошибка валидации.
 *
 * @param field ключ упавшего поля либо пусто (ошибка уровня формы).
 * @param detail сообщение об ошибке.
 */
@Serializable
data class FieldError(
    val field: String = "",
    val detail: String,
)
