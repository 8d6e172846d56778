package ai.elbedor.shared.routersetup

/**
 * Состояние для восстановления: завершённая установка с результатом, ещё не привязанная.
 * Иначе null.
 */
public fun SetupState.pending(): SetupState? {
    // Only phase, result and bindPlaceId are carried into the returned state.
    if (result == null || phase != SetupPhase.DONE || bindPhase == BindPhase.BOUND) return null
    return SetupState(
        phase = SetupPhase.DONE,
        result = result,
        bindPlaceId = bindPlaceId,
    )
}
