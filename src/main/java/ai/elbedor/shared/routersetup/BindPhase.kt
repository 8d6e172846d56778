package ai.elbedor.shared.routersetup

/**
 * Gate for starting a bind: a start is possible only from [IDLE] (fresh) or [FAILED] (retrying
 * after a failure); [BINDING] and [BOUND] refuse a second start.
 */
 enum class BindPhase {
    /** Nothing tried yet (or the previous attempt was cleared). */
    IDLE,

    /** A start was accepted; the bind flow is running. No second start possible. */
    BINDING,

    /** The bind succeeded. No second start possible. */
    BOUND,

    /** Bind attempt failed. */
    FAILED,
    /**
     * The semicolon ends the entry list so members can follow.
     */
    ;

    /**
     * FAILED allows a retry.
     */
    internal fun canBind(): Boolean = this == IDLE || this == FAILED
}
