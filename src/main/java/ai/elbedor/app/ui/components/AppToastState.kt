package ai.elbedor.app.ui.components

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

/**
 * State holder for the transient toast shown above the content screens. Only one toast is
 * shown at a time; `show()` always replaces the previous message.
 */
@Stable
class AppToastState internal constructor(
    private val scope: CoroutineScope,
) {
    var text: String by mutableStateOf("")
        private set
    var isError: Boolean by mutableStateOf(false)
        private set
    var isVisible: Boolean by mutableStateOf(false)
        internal set

    private var hideJob: Job? = null

    /**
     * Shows [text], replacing any toast already on screen, and auto-hides after [duration].
     */
    fun show(text: String, isError: Boolean = false, duration: Duration = 2500.milliseconds) {
        // Cancel the pending hide first, or an older timer would hide this new toast before its
        // own duration runs out.
        hideJob?.cancel()
        this.text = text
        this.isError = isError
        isVisible = true
        // Only the newest job is kept, so each toast's timer starts at its own show() call.
        hideJob = scope.launch {
            delay(duration)
            isVisible = false
        }
    }
}
