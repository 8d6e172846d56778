package ai.elbedor.app.ui.login

import ai.elbedor.shared.auth.LoginCode

class CodeAutoSubmit {
    // The text just written by the substitution; whatever the platform echoes
    // back for it is the app's own doing, not something the user typed.
    private var substituted: String? = null

    fun willSubstitute(text: String) {
        substituted = text
    }

    /**
     * Any call clears the substitution, so only the next text can count as its echo.
     */
    fun shouldSubmit(text: String): Boolean {
        val echo = text == substituted
        substituted = null
        return !echo && LoginCode.complete(text) != null
    }
}
