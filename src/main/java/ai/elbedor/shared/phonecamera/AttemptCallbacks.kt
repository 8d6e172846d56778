package ai.elbedor.shared.phonecamera

import kotlinx.coroutines.flow.update

/** One broadcast attempt's report sink, bound to its run id and outcome mark: going live stamps the
 *  outcome mark with the time and the current network restore count. */
internal class AttemptCallbacks(
    private val mode: PhoneCameraMode,
    private val runId: Long,
    private val outcome: PhoneCameraMode.AttemptMark,
) : PublishCallbacks {
    // While false, late callbacks no longer touch the outcome mark or the published bitrate.
    @Volatile
    var isCurrent = true

    override fun onLive() {
        // The outcome mark is stamped only when setBroadcast accepts Live for this run while the
        // attempt is still current.
        if (mode.setBroadcast(runId, BroadcastState.Live) { isCurrent }) {
            outcome.since = mode.timeSource.markNow()
            outcome.restores = mode.networkRestores.value
        }
    }

    override fun onBitrate(bitsPerSecond: Long) {
        // A positive bitrate on the current attempt restamps the restore count the outcome is measured from.
        if (isCurrent && bitsPerSecond > 0) outcome.restores = mode.networkRestores.value
        // Converts to kbps by truncation, e.g. 2_500_000 gives 2500, and only while this run is
        // the live broadcast.
        mode.mutableState.update { if (isCurrent && it.broadcastRun == runId && it.broadcast == BroadcastState.Live) it.copy(bitrateKbps = bitsPerSecond / 1000) else it }
    }
}
