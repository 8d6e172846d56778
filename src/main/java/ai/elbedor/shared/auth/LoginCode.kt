package ai.elbedor.shared.auth

import io.ktor.http.Url

/**
 * The eight-digit login code shown in the browser, grouped three-two-three for display.
 */
object LoginCode {
    const val LENGTH = 8

    /**
     * Keeps only digit characters. isDigit also accepts non-ASCII digits.
     */
    fun digits(input: String): String = buildString {
        for (character in input) if (character.isDigit()) append(character)
    }

    fun format(input: String): String = buildString {
        var slot = 0
        // Digits beyond the eighth are dropped.
        for (character in digits(input).take(LENGTH)) {
            // Dashes go before the fourth and sixth digits, so 12345678 becomes 123-45-678.
            if (slot == 3 || slot == 5) append('-')
            append(character)
            slot++
        }
    }

    /** The code's eight digits, or null while fewer have been entered. */
    fun complete(input: String): String? {
        val value = digits(input).take(LENGTH)
        return value.takeIf { it.length == LENGTH }
    }

    fun signInAction(input: String, isBusy: Boolean): SignInAction = when {
        // While busy, no action is offered, even for a complete code.
        isBusy -> SignInAction.NONE
        complete(input) != null -> SignInAction.SUBMIT_CODE
        else -> SignInAction.OPEN_CABINET
    }

    /** Reads ONLY `code` from our fixed `elbedor://login` deep link — any other input is ignored. */
    fun fromDeepLink(url: String): String? {
        val parsed = parseLoginLink(url) ?: return null
        // Non-digits are stripped first. Anything but exactly eight digits gives null.
        return parsed.parameters["code"]?.let(::digits)?.takeIf { it.length == LENGTH }
    }

    /** The non-empty login state token carried by the deep link, if any. */
    internal fun stateFromDeepLink(url: String): String? =
        parseLoginLink(url)?.parameters?.get("state")?.takeIf { it.isNotEmpty() }

    // Accepts only elbedor:// links whose host is "login".
    private fun parseLoginLink(url: String): Url? {
        val link = url.trim()
        if (!link.startsWith("elbedor://", ignoreCase = true)) return null
        return runCatching { Url(link) }.getOrNull()
            ?.takeIf { it.host.equals("login", ignoreCase = true) }
    }

    /**
     * Accepts the browser deep link a QR code normally carries — or the bare eight-digit
     * code when that is all it carries. Anything else is a different QR code, not ours.
     */
    fun fromQr(payload: String): String? {
        fromDeepLink(payload)?.let { return it }
        val digits = digits(payload)
        // Counts every character except whitespace and dashes. Matching the digit count means only
        // digits, spaces and dashes, e.g. "123 45-678".
        val separators = payload.count { !it.isWhitespace() && it != '-' }
        return if (digits.length == LENGTH && digits.length == separators) digits else null
    }
}
