package ai.elbedor.app.ui.live

/** Localised copy for the states a stream can terminate in. */
data class LiveMessages(
    val unavailable: String,
    val connectFailed: String,
    val stalled: String,
)
