package ai.elbedor.app.ui.components

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.toDuration
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private val MIN_REFRESH_INDICATOR = 700.toDuration(DurationUnit.MILLISECONDS)

/**
 * Обёртка над содержимым, добавляющая pull-to-refresh.
 * Для быстрых обновлений без искусственной задержки индикатор моргает;
 * после успешного обновления `MIN_REFRESH_INDICATOR` держит его на экране не меньше 700 мс.
 */
@Composable
fun RefreshableBox(
    onRefresh: suspend () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Локальный флаг решает, когда индикатор реально прячется (см. onRefresh ниже).
    var isRefreshing by remember { mutableStateOf(false) }
    PullToRefreshBox(
        isRefreshing = isRefreshing,
        onRefresh = {
            isRefreshing = true
            scope.launch {
                // The monotonic clock is unaffected by wall-clock changes.
                val started = TimeSource.Monotonic.markNow()
                // finally clears the flag even when onRefresh throws or the scope is cancelled. In
                // those cases the minimum display time is skipped.
                try {
                    onRefresh()
                    // If the refresh took 300 ms, this waits 400 ms. If it took 900 ms, the
                    // negative duration makes delay return at once.
                    delay(MIN_REFRESH_INDICATOR - started.elapsedNow())
                } finally {
                    isRefreshing = false
                }
            }
        },
        modifier = modifier,
        content = content,
    )
}
