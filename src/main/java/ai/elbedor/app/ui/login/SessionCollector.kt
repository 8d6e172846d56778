package ai.elbedor.app.ui.login

import ai.elbedor.shared.auth.AppSession

import androidx.compose.runtime.State

import kotlinx.coroutines.flow.FlowCollector

private class SessionCollector(
    private val session: AppSession,
    private val autoSubmit: CodeAutoSubmit,
    private val submitState: State<() -> Unit>,
) : FlowCollector<String> {
    // Typing clears the error; a complete code the user typed submits itself.
    override suspend fun emit(value: String) {
        session.clearError()
        if (autoSubmit.shouldSubmit(value)) {
            // Reads the State at emit time, so the latest submit lambda runs, not one captured at
            // construction.
            submitState.value()
        }
    }
}
