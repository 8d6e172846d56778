package ai.elbedor.shared.routersetup

import ai.elbedor.shared.config.hostOnly

private val HTTP_SCHEMES = listOf("http://", "https://")

/** http(s)-URL без обратных слэшей, пробелов и управляющих символов, чей хост — локальный. */
public fun isPrivateTarget(url: String): Boolean {
    val value = url.trim()
    if (HTTP_SCHEMES.none { value.startsWith(it, ignoreCase = true) }) return false
    // Runs on the trimmed value, so only inner whitespace or control characters reject the URL.
    if (value.any { it == '\\' || it.isWhitespace() || it.code < 0x20 }) return false
    return isPrivateHost(hostOnly(value))
}

/** Имена роутеров, которые считаются локальными. */
private val ROUTER_HOSTS = setOf("my.keenetic.net", "router.asus.com")
private val ROUTER_SUFFIXES = listOf(".lan", ".keenetic.net")

/**
 * Локальный ли хост: известные имена роутеров или IPv4 из частных диапазонов.
 */
public fun isPrivateHost(host: String): Boolean {
    val value = host.lowercase()
    if (value.isEmpty()) return false
    if (value in ROUTER_HOSTS || ROUTER_SUFFIXES.any { value.endsWith(it) }) return true
    // Октет с ведущим нулём может читаться как восьмеричный — такой адрес не принимаем.
    if (value.split('.').any { it.length > 1 && it.startsWith('0') }) return false
    val octets = LanDiscovery.octets(value) ?: return false
    if (octets[0] == 10) return true
    if (octets[0] == 192 && octets[1] == 168) return true
    // RFC 3927: link-local.
    if (octets[0] == 169 && octets[1] == 254) return true
    if (octets[0] == 172 && octets[1] in 16..31) return true
    if (octets[0] == 100 && octets[1] in 64..127) return true
    return false
}
