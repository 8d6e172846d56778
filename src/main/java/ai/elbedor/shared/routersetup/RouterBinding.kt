package ai.elbedor.shared.routersetup

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Привязка устройства к месту [placeId] через роутер [host].
 */
public data class RouterBinding(
    val placeId: Long,
    val host: String,
    val name: String,
    val routerSlug: String,
    val interfaceName: String,
    val tunnelId: Long? = null,
) {
    /** JSON с ключами в snake_case; `tunnel_id` только если он задан. */
    internal fun toJson(): JsonObject = buildJsonObject {
        // Key names are fixed here and do not follow Kotlin property renames.
        put("place_id", placeId)
        put("host", host)
        put("name", name)
        put("router_slug", routerSlug)
        put("interface_name", interfaceName)
        // When tunnelId is null the key is left out entirely instead of being written as null.
        tunnelId?.let { put("tunnel_id", it) }
    }
}
