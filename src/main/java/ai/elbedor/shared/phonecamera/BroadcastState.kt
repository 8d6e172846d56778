package ai.elbedor.shared.phonecamera

/** What the broadcast screen shows and whether the phone is "on air". */
sealed interface BroadcastState {
    /**
     * Only Idle and Failed are inactive, so Reconnecting still counts as on air.
     */
    val isActive: Boolean
        get() = this is Preparing || this is Live || this is Reconnecting

    data object Idle : BroadcastState
    data object Preparing : BroadcastState
    data object Live : BroadcastState
    data class Reconnecting(val message: String?, val isNetworkError: Boolean = false) :
        BroadcastState
    data class Failed(
        val reason: BroadcastFailure,
        val message: String,
        val cameraName: String,
    ) : BroadcastState
}
