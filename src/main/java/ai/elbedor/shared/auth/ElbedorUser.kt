package ai.elbedor.shared.auth

import ai.elbedor.shared.api.MediaUrls
import ai.elbedor.shared.config.AppConfig
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Профиль пользователя Elbedor. Обязателен только id.
 */
@Serializable
data class ElbedorUser(
    val id: Long,
    @SerialName("first_name") val firstName: String? = null,
    @SerialName("last_name") val lastName: String? = null,
    val email: String? = null,
    val phone: String? = null,
    val avatar: String? = null,
) {

    /** Имя и фамилия; без них — e-mail или телефон. */
    val fullName: String
        get() = listOfNotNull(firstName, lastName).joinToString(" ") { it.trim() }.trim()
            .ifEmpty { email ?: phone.orEmpty() }

    /** Первые буквы имени и фамилии для аватара без фото. */
    val initials: String
        get() = listOfNotNull(firstName, lastName).mapNotNull { it.trim().firstOrNull() }
            .ifEmpty { listOfNotNull(fullName.firstOrNull()) }
            .joinToString("").uppercase()

    fun avatarUrl(config: AppConfig): String? =
        MediaUrls.resolve(avatar, config.apiBaseUrl)
}
