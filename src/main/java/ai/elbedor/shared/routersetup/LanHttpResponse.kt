/*
 * Holds the status, header pairs and raw body bytes of a LAN HTTP response, plus the body size
 * cap.
 */
package ai.elbedor.shared.routersetup

class LanHttpResponse(
    val status: Int,
    val headers: List<Pair<String, String>> = emptyList(),
    val body: ByteArray = ByteArray(0),
) {
    companion object {
        const val MAX_BODY_BYTES: Int = 8 * 1024 * 1024
    }
}
