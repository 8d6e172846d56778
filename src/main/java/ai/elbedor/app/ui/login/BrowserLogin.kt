package ai.elbedor.app.ui.login

import ai.elbedor.shared.auth.AppSession

// Starts the browser login and opens the link it yields.
private class BrowserLogin(
    private val openLink: (String) -> Unit,
    private val session: AppSession,
) {
    suspend fun start() {
        // The link opens only after beginBrowserLogin returns; if it throws, nothing opens.
        openLink(session.beginBrowserLogin())
    }
}
