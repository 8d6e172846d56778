package ai.elbedor.shared.phonecamera

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Passes on only the restore counts that differ from [target].
private class NextNetworkEventRestoresFilter(
    private val upstream: Flow<Long>,
    private val target: Long,
) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        // Each collect re-collects upstream; every item equal to target is skipped, others pass
        // unchanged.
        upstream.collect { item ->
            if (item != target) collector.emit(item)
        }
    }
}
