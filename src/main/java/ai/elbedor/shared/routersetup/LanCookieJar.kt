package ai.elbedor.shared.routersetup

import io.ktor.http.Url
import kotlin.time.Clock

/**
 * A tiny in-memory cookie jar for the router's LAN UI: the `Set-Cookie` values of each response
 * are kept here, and [header] folds the matching ones into the next request's `Cookie` header.
 *
 * Supports host-only and `Domain` cookies, path-prefix match, `Expires`/`Max-Age` expiry against
 * an injectable clock, and `Secure`.
 */
class LanCookieJar(private val nowMillis: () -> Long = { Clock.System.now().toEpochMilliseconds() }) {

    private class Stored(
        val name: String,
        val value: String,
        /** `Domain=x` normalized, or the request host for host-only cookies. */
        val domain: String,
        /** No `Domain` attribute: exact host match, i.e. only the origin host sees it. */
        val hostOnly: Boolean,
        val path: String,
        val secure: Boolean,
        /** Epoch ms; null = session-scoped. */
        val expiresAt: Long?,
    )

    private val cookies = mutableListOf<Stored>()

    /** Store the cookies advertised in [setCookies] (raw `Set-Cookie` values) for the request [url]. */
    fun store(url: String, setCookies: List<String>) {
        val origin = parse(url) ?: return
        setCookies.forEach { header -> parseSetCookie(header, origin)?.let(::put) }
    }

    /**
     * The `Cookie` header for a request to [url], with [explicit]'s cookie names taking
     * precedence. The caller's value is kept wholesale, and any jar cookie with the same name
     * is dropped from the merge.
     */
    fun header(url: String, explicit: String? = null): String? {
        val caller = explicit?.takeIf { it.isNotBlank() }
        val origin = parse(url) ?: return caller
        val now = nowMillis()
        cookies.removeAll { isExpired(it, now) }
        val callerNames = caller?.split(';')?.map { it.substringBefore('=').trim() }?.toSet() ?: emptySet()
        return buildList {
            caller?.let { add(it) }
            cookies.filter { matches(it, origin) && it.name !in callerNames }
                .sortedByDescending { it.path.length } // most specific path first
                .forEach { add("${it.name}=${it.value}") }
        }.joinToString("; ").ifEmpty { null }
    }

    private class Target(val host: String, val path: String, val secure: Boolean)

    private fun parse(url: String): Target? {
        val parsed = runCatching { Url(url) }.getOrNull() ?: return null
        val host = parsed.host.lowercase().ifEmpty { return null }
        // Cookie paths are compared against the encoded path as-is.
        return Target(host, parsed.encodedPath.ifEmpty { "/" }, parsed.protocol.name == "https")
    }

    private fun put(cookie: Stored) {
        cookies.removeAll { it.name == cookie.name && it.domain == cookie.domain && it.path == cookie.path }
        if (!isExpired(cookie, nowMillis())) cookies.add(cookie)
    }

    private fun parseSetCookie(header: String, origin: Target): Stored? {
        val parts = header.split(';')
        val nameValue = parts.first()
        val eq = nameValue.indexOf('=')
        if (eq <= 0) return null
        val name = nameValue.substring(0, eq).trim()
        if (name.isEmpty()) return null
        val value = nameValue.substring(eq + 1).trim()

        var domain: String? = null
        var path: String? = null
        var secure = false
        var maxAge: Long? = null
        var expires: Long? = null
        parts.drop(1).forEach { attribute ->
            val attrName = attribute.substringBefore('=').trim().lowercase()
            val attrValue = attribute.substringAfter('=', "").trim()
            when (attrName) {
                "domain" -> domain = attrValue.removePrefix(".").lowercase().ifEmpty { null }
                "path" -> path = attrValue.takeIf { it.startsWith("/") }
                "secure" -> secure = true
                "max-age" -> maxAge = attrValue.toLongOrNull()
                "expires" -> expires = parseCookieDate(attrValue)
            }
        }
        domain?.let { if (!domainMatches(origin.host, it)) return null } // can't set cookies for other hosts

        val expiresAt = when {
            maxAge != null -> if (maxAge!! <= 0) Long.MIN_VALUE else nowMillis() + maxAge!! * 1000
            else -> expires
        }
        return Stored(
            name = name,
            value = value,
            domain = domain ?: origin.host,
            hostOnly = domain == null,
            path = path ?: defaultPath(origin.path),
            secure = secure,
            expiresAt = expiresAt,
        )
    }

    private fun isExpired(cookie: Stored, now: Long): Boolean =
        cookie.expiresAt != null && cookie.expiresAt <= now

    private fun matches(cookie: Stored, origin: Target): Boolean =
        (if (cookie.hostOnly) origin.host == cookie.domain else domainMatches(origin.host, cookie.domain)) &&
            pathMatches(origin.path, cookie.path) &&
            (!cookie.secure || origin.secure)

    private fun domainMatches(host: String, domain: String): Boolean =
        host == domain || (host.endsWith(".$domain") && LanDiscovery.octets(host) == null)

    private fun pathMatches(requestPath: String, cookiePath: String): Boolean =
        requestPath == cookiePath || (
            requestPath.startsWith(cookiePath) &&
                (cookiePath.endsWith("/") || requestPath[cookiePath.length] == '/')
            )

    /** The request path up to (not including) the last `/`, or `/`. */
    private fun defaultPath(requestPath: String): String {
        val i = requestPath.lastIndexOf('/')
        return if (i <= 0) "/" else requestPath.substring(0, i)
    }

    companion object {
        private val DATE_DELIMITER = Regex("[\\x09\\x20-\\x2F\\x3B-\\x40\\x5B-\\x60\\x7B-\\x7E]+")
        private val TIME = Regex("^(\\d{1,2}):(\\d{1,2}):(\\d{1,2})(?:\\D.*)?$")
        private val DAY = Regex("\\d{1,2}(?:\\D.*)?")
        private val YEAR = Regex("\\d{2,4}(?:\\D.*)?")
        private val MONTHS = listOf("jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec")

        /**
         * Cookie-date → epoch millis, or null when the date doesn't parse; an unparseable
         * `Expires` then leaves the cookie session-scoped.
         */
        fun parseCookieDate(value: String): Long? {
            var time: List<Int>? = null
            var day: Int? = null
            var month: Int? = null
            var year: Int? = null
            for (token in value.split(DATE_DELIMITER).filter { it.isNotEmpty() }) {
                val match = if (time == null) TIME.find(token) else null
                if (match != null) {
                    time = match.groupValues.drop(1).map { g -> g.toInt() }
                    continue
                }
                if (day == null && DAY.matches(token)) { day = token.takeWhile { c -> c.isDigit() }.toInt(); continue }
                if (month == null && token.length >= 3 && token.take(3).lowercase() in MONTHS) {
                    month = MONTHS.indexOf(token.take(3).lowercase()) + 1
                    continue
                }
                if (year == null && YEAR.matches(token)) year = token.takeWhile { c -> c.isDigit() }.toInt()
            }
            var y = year ?: return null
            y = when (y) {
                in 70..99 -> y + 1900
                in 0..69 -> y + 2000
                else -> y
            }
            val (hh, mm, ss) = time ?: return null
            val d = day ?: return null
            val m = month ?: return null
            if (d !in 1..31 || y < 1601 || hh > 23 || mm > 59 || ss > 59) return null
            val days = daysFromCivil(y, m, d)
            return ((days * 24 + hh) * 60 + mm) * 60_000L + ss * 1000L
        }

        /** Days since 1970-01-01 for a proleptic Gregorian date. */
        private fun daysFromCivil(year: Int, month: Int, day: Int): Long {
            val y = if (month <= 2) year - 1 else year
            val era = (if (y >= 0) y else y - 399) / 400
            val yoe = y - era * 400
            val doy = (153 * (if (month > 2) month - 3 else month + 9) + 2) / 5 + day - 1
            val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
            return era * 146_097L + doe - 719_468L
        }
    }
}
