package ai.elbedor.app.ui.live

import kotlin.time.Duration

/** How far the player is behind the live edge, together with the playlist's target duration. */
data class LiveEdge(
    val behind: Duration,
    val targetDuration: Duration,
)
