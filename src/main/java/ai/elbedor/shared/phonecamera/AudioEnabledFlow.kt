package ai.elbedor.shared.phonecamera

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps the full phone-camera state into the projected audio-enabled flow. */
class AudioEnabledFlow(
    private val source: Flow<PhoneCameraState>,
) : Flow<Boolean> {
    /**
     * Each collector gets its own source collection, and repeated equal flags are all emitted.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(AudioEnabledCollector(collector))
    }
}
