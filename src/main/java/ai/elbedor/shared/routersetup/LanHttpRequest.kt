package ai.elbedor.shared.routersetup

/**
 * A plain request the LAN HTTP transport carries to the router.
 *
 * @property method HTTP method (`GET`, `POST`, ...).
 * @property url Request URL.
 * @property headers HTTP header fields.
 * @property body Request body bytes; empty (zero-length) when no body is sent (e.g. GET).
 */
class LanHttpRequest(
    val method: String,
    val url: String,
    val headers: Map<String, String> = emptyMap(),
    val body: ByteArray = ByteArray(0),
)
