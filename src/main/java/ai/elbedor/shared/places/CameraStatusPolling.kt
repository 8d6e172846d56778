package ai.elbedor.shared.places

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/** Timing for camera status polling. */
object CameraStatusPolling {
    /** Interval between two regular status polls. */
    val INTERVAL: Duration = 15.toDuration(DurationUnit.SECONDS)

    /** Minimum gap between two polls. */
    val MIN_GAP: Duration = 5.toDuration(DurationUnit.SECONDS)

    /** Age after which a cached status entry is treated as stale. */
    val STALE_AFTER: Duration = 60.toDuration(DurationUnit.SECONDS)
}
