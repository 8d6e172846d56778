@file:JvmName("AndroidSecureStoreKt")

package ai.elbedor.shared.storage

/**
 * Maps keystore error details to a [KeyFailure]. A permanently invalidated key, or numeric keystore
 * error code 6 or 7, counts as [KeyFailure.LOST]; otherwise a transient failure is
 * [KeyFailure.TRANSIENT] and anything else [KeyFailure.UNKNOWN].
 */
fun keystoreFailure(
    permanentlyInvalidated: Boolean,
    keystoreErrorCode: Int?,
    isTransientFailure: Boolean,
): KeyFailure = when {
    // Invalidation wins over any error code or transient flag.
    permanentlyInvalidated -> KeyFailure.LOST
    keystoreErrorCode == 6 -> KeyFailure.LOST
    keystoreErrorCode == 7 -> KeyFailure.LOST
    // Only reached when nothing marked LOST; e.g. code 6 with the transient flag set still gives
    // LOST.
    isTransientFailure -> KeyFailure.TRANSIENT
    else -> KeyFailure.UNKNOWN
}
