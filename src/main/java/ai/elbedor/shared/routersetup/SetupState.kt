package ai.elbedor.shared.routersetup

/**
 * State of the initial router-setup flow, kept free of the network and of UI framework details.
 *
 * Two tracks fold into one immutable snapshot: the **setup** track ([phase], [lines], [result],
 * [errorMessage]) and the **bind** track ([bindPhase], [bindError], [bindPlaceId], [bindRejected]).
 *
 * @property resultStale `true` when the displayed result no longer describes the current state.
 * Together with [bindRejected] it decides [canStartOver] for an idle or failed bind.
 */
data class SetupState(
    val phase: SetupPhase = SetupPhase.IDLE,
    val lines: List<SetupLogLine> = emptyList(),
    val result: SetupResult? = null,
    val errorMessage: String? = null,
    val bindPhase: BindPhase = BindPhase.IDLE,
    val bindError: String? = null,
    /** The place the bind refers to; may be set even when the bind failed. */
    val bindPlaceId: Long? = null,
    /** The server rejected the bind. */
    val bindRejected: Boolean = false,
    val resultStale: Boolean = false,
) {
    /**
     * Whether the setup UI may offer to start over.
     *
     * Only once setup is [SetupPhase.DONE]: always when the bind is [BindPhase.BOUND], never while it
     * is [BindPhase.BINDING], and for an idle or failed bind only when the bind was rejected or the
     * result is stale.
     */
    val canStartOver: Boolean
        get() = when {
            // Any phase other than DONE blocks starting over, whatever the bind track holds.
            phase != SetupPhase.DONE -> false
            else -> when (bindPhase) {
                BindPhase.BOUND -> true
                // An idle or failed bind alone keeps the result; e.g. FAILED with bindRejected =
                // false and resultStale = false gives false.
                BindPhase.IDLE, BindPhase.FAILED -> bindRejected || resultStale
                // Starting over is refused while a bind is in flight.
                BindPhase.BINDING -> false
            }
        }
}
