@file:JvmName("LivePlaybackMachineKt")

package ai.elbedor.app.ui.live

import ai.elbedor.shared.live.LivePlayback
import androidx.media3.common.C
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import kotlin.time.Duration.Companion.microseconds
import kotlin.time.Duration.Companion.milliseconds

private const val HTTP_UNAUTHORIZED = 401

private const val HTTP_FORBIDDEN = 403

private const val MAX_CAUSE_DEPTH = 16

fun liveEdge(positionMs: Long, windowDurationMs: Long, targetDurationUs: Long): LiveEdge? {
    // C.TIME_UNSET means the window or target duration is unknown; with no edge the machine never
    // catches up.
    if (windowDurationMs == C.TIME_UNSET || targetDurationUs == C.TIME_UNSET) return null
    // A 60000 ms window with position 45000 ms gives 15s behind.
    return LiveEdge(
        behind = (windowDurationMs - positionMs).milliseconds,
        targetDuration = targetDurationUs.microseconds,
    )
}

/**
 * The first 401/403 anywhere in the cause chain. Bounded so a cyclic cause chain cannot loop
 * forever.
 */
fun Throwable.accessDenial(): HttpDataSource.InvalidResponseCodeException? =
    generateSequence(this) { it.cause }
        .take(MAX_CAUSE_DEPTH)
        .filterIsInstance<HttpDataSource.InvalidResponseCodeException>()
        .firstOrNull { it.responseCode == HTTP_UNAUTHORIZED || it.responseCode == HTTP_FORBIDDEN }

/**
 * Whether a 401/403 in the cause chain came from a request that [LivePlayback.authorizes],
 * as opposed to one on another request.
 */
fun Throwable.deniesManifest(
    playback: LivePlayback,
    requestUrl: (DataSpec) -> String,
): Boolean {
    // Only the first 401/403 found is checked, even if a deeper one came from the manifest
    // request.
    val denial = accessDenial() ?: return false
    return playback.authorizes(requestUrl(denial.dataSpec))
}
