package ai.elbedor.app.ui.live

import kotlin.time.Duration

/** What the live player is told to do next. */
sealed interface LiveCommand {
    /** Reconnect after [pause]; [forceRefresh] asks for a refresh on reconnecting. */
    data class Reconnect(
        val pause: Duration,
        val forceRefresh: Boolean,
    ) : LiveCommand

    /**
     * CatchUp, None and GiveUp carry no data, so each is a singleton.
     */
    data object CatchUp : LiveCommand

    data object None : LiveCommand

    data object GiveUp : LiveCommand
}
