package ai.elbedor.shared.auth

import kotlin.io.encoding.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject

/** Reads this client's own session lifetime without trusting it for authorization. */
object Jwt {
    /**
     * Token segments are unpadded base64url, but padding is still accepted if present.
     */
    private val base64Url = Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT_OPTIONAL)

    /**
     * Seconds as carried in `exp`. Null for a missing payload segment, invalid JSON or a
     * non-numeric claim.
     */
    fun expiresAt(token: String): Long? {
        val payload = token.split('.').getOrNull(1) ?: return null
        return runCatching {
            val expiry = Json.parseToJsonElement(
                base64Url.decode(payload).decodeToString()
            ).jsonObject["exp"] as? JsonPrimitive
            // A string claim is ignored; fractional seconds are truncated.
            if (expiry == null || expiry.isString) null else expiry.doubleOrNull?.toLong()
        }.getOrNull()
    }
}
