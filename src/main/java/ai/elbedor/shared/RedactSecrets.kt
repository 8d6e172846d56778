package ai.elbedor.shared

/**
 * Mask JWTs first, so a token=<jwt> pair then collapses to token=….
 */
private val JWT = Regex("eyJ[\\w-]+\\.[\\w-]+\\.[\\w-]*")
/**
 * The lookbehind stops names like barcode= from matching.
 */
private val SECRET_QUERY = Regex("(?<![A-Za-z0-9])(jwt|ticket|token|code)=[^&\\s\"',)]+", RegexOption.IGNORE_CASE)

// Mask JWTs and secret query parameters (jwt/ticket/token/code) in [text].
fun redactSecrets(text: String): String {
    val withoutJwt = JWT.replace(text, "<jwt>")
    return SECRET_QUERY.replace(withoutJwt, "$1=…")
}
