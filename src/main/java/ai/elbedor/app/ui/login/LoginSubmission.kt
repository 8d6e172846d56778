/*
 * Runs the session's login with the digits given at construction.
 */
package ai.elbedor.app.ui.login

import ai.elbedor.shared.auth.AppSession

private class LoginSubmission(
    private val session: AppSession,
    private val digits: String,
) {
    suspend fun run() {
        session.login(digits)
    }
}
