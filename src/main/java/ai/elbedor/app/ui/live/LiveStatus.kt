package ai.elbedor.app.ui.live

/** The live tile's state. */
sealed interface LiveStatus {
    data object Connecting : LiveStatus

    /**
     * Playing carries no data; only Reconnecting and Unavailable hold details.
     */
    data object Playing : LiveStatus

    /** Reconnecting, with the given attempt number. */
    data class Reconnecting(
        val attempt: Int,
    ) : LiveStatus

    /** Not available, with a message describing why. */
    data class Unavailable(
        val message: String,
    ) : LiveStatus
}
