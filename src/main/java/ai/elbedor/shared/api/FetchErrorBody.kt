package ai.elbedor.shared.api

import kotlinx.serialization.Serializable

// A parsed error response body: a list of field errors and/or a message.
@Serializable
data class FetchErrorBody(
    val errors: List<FieldError> = emptyList(),
    val message: String? = null,
)
