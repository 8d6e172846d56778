/*
 * A setup socket failure that carries a reason category, an optional close code, a message and a
 * cause.
 */
package ai.elbedor.shared.routersetup

/** Signalling socket failure, classified by [Reason]. */
class SetupSocketException(
    val reason: Reason,
    val closeCode: Int? = null,
    message: String? = null,
    cause: Throwable? = null,
) : Exception(message, cause) {
    enum class Reason { CLOSED, REJECTED, TIMEOUT, NO_NETWORK, OTHER }
}
