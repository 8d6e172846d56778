package ai.elbedor.shared.routersetup

/** What a finished setup hands back so the place can bind the router. */
data class SetupResult(
    val interfaceName: String,
    val localPublicKey: String,
    val savedToFlash: Boolean,
    val notes: List<String>,
    val host: String,
    val routerSlug: String,
    val routerName: String,
    val tunnelId: Long?,
) {
    /**
     * Arguments are positional, so this order must match RouterBinding's constructor; routerName
     * goes before routerSlug here.
     */
    fun binding(placeId: Long): RouterBinding =
        RouterBinding(placeId, host, routerName, routerSlug, interfaceName, tunnelId)
}
