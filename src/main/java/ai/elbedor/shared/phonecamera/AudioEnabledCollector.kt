package ai.elbedor.shared.phonecamera

import kotlinx.coroutines.flow.FlowCollector

/** Projects source emissions into the audio-enabled flag. */
class AudioEnabledCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<PhoneCameraState> {
    /**
     * Emits the flag for every state, so unchanged repeats are passed on too.
     */
    override suspend fun emit(value: PhoneCameraState) {
        collector.emit(value.audioEnabled)
    }
}
