package ai.elbedor.shared.phonecamera

import kotlinx.coroutines.flow.FlowCollector

/** Passes each source emission on to [collector] as a network event. */
internal class NextNetworkEventCollector<T>(
    private val collector: FlowCollector<PhoneCameraMode.NetworkEvent>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        collector.emit(value as PhoneCameraMode.NetworkEvent)
    }
}
