package ai.elbedor.shared.phonecamera

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Passes on only the change counts that differ from [target].
private class NextNetworkEventChangesFilter(
    private val upstream: Flow<Long>,
    private val target: Long,
) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        // Drops every item equal to target, not only the first; repeats of other values still
        // pass.
        upstream.collect { item ->
            if (item != target) collector.emit(item)
        }
    }
}
