/*
 * Turns each Long from the upstream flow into one NetworkEvent.RESTORED, dropping the number
 * itself.
 */
package ai.elbedor.shared.phonecamera

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class NextNetworkEventRestoredMap(
    private val upstream: Flow<Long>,
) : Flow<PhoneCameraMode.NetworkEvent> {
    override suspend fun collect(collector: FlowCollector<PhoneCameraMode.NetworkEvent>) {
        // Each collect call collects upstream anew, so nothing is shared between collectors.
        upstream.collect {
            collector.emit(PhoneCameraMode.NetworkEvent.RESTORED)
        }
    }
}
