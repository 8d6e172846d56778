package ai.elbedor.app.ui.phonecamera

import androidx.annotation.StringRes

/** What a status badge draws: its text, its colours and whether it pulses. */
internal data class BadgeSpec(
    @StringRes val label: Int,
    val variant: BadgeVariant,
    /** Whether the badge pulses. */
    val pulse: Boolean,
)
