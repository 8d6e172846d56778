package ai.elbedor.shared.storage

/**
 * How a [SecretKeyProvider] accessor failed, read off the resulting exception.
 */
enum class KeyFailure {
    /** The key is gone; a retry will not bring it back. */
    LOST,

    /** A retry can succeed. */
    TRANSIENT,

    /** Not recognized as either. */
    UNKNOWN,
}
