package ai.elbedor.shared.routersetup

/**
 * Split a `Set-Cookie` aggregate back into individual cookie strings.
 *
 * Commas in `Expires` attributes trip a naive split on "," (Expires=Thu, 01-Jan-2026 ...).
 * This regex breaks only on commas that precede a new cookie name token
 * (≥1 non-delimiter chars + "="), so RFC-1123 date fragments stay intact.
 */
fun splitSetCookie(value: String): List<String> =
    COOKIE_BOUNDARY.split(value)
        .map { it.trim() }
        .filter { it.isNotEmpty() }

/**
 * A comma splits only when a name= token follows, so in "Expires=Thu, 01-Jan-2026" the comma
 * stays.
 */
private val COOKIE_BOUNDARY = Regex(",(?=\\s*[^;,=\\s]+=)")
