/*
 * Adapts a source flow of any item type into a flow of network events, doing no work until
 * collected.
 */
package ai.elbedor.shared.phonecamera

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps source emissions to network events. */
internal class NextNetworkEventFlow<T>(
    private val source: Flow<T>,
) : Flow<PhoneCameraMode.NetworkEvent> {
    /**
     * Each collection collects the source once, passing every item to a new
     * NextNetworkEventCollector that wraps this downstream collector.
     */
    override suspend fun collect(collector: FlowCollector<PhoneCameraMode.NetworkEvent>) {
        source.collect(NextNetworkEventCollector(collector))
    }
}
