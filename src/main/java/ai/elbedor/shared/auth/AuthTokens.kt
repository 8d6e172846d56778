package ai.elbedor.shared.auth

import kotlinx.serialization.Serializable

/** Access/refresh token pair. */
@Serializable
data class AuthTokens(val access: String, val refresh: String)
