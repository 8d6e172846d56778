package ai.elbedor.shared.auth

import kotlinx.serialization.Serializable

/** Tokens and user returned by a mobile login. */
@Serializable
data class MobileLoginResponse(val access: String, val refresh: String, val user: ElbedorUser) {
    /**
     * Built on each read and not part of the serialized form.
     */
    val tokens: AuthTokens get() = AuthTokens(access, refresh)
}
