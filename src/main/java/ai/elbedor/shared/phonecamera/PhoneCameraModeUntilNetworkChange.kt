package ai.elbedor.shared.phonecamera

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.selects.select

/**
 * Ожидает (а) завершения блока и (б) сетевого изменения,
 * возвращаясь как только сработало первое. Проигравшая сторона отменяется.
 */
internal suspend fun <T> PhoneCameraMode.untilNetworkChange(
    changes: Long,
    block: suspend () -> T,
): T? = coroutineScope {
    val result = async { block() }
    val change = async { awaitNetworkChange(this@untilNetworkChange, changes) }
    select<T?> {
        // Whichever deferred finishes first wins; cancelling the other lets coroutineScope return
        // without waiting for it.
        result.onAwait { change.cancel(); it }
        change.onAwait { result.cancel(); null }
    }
}
