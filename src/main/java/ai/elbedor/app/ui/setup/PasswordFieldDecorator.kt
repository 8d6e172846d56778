/*
 * Wraps the password field in a Box and shows the localized password hint underneath it only while
 * the password state is empty.
 */
package ai.elbedor.app.ui.setup

import ai.elbedor.app.R
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.text.input.TextFieldDecorator
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/** Shows the password hint behind the field while the password is empty. */
internal class PasswordFieldDecorator(
    private val password: TextFieldState,
) : TextFieldDecorator {
    @Composable
    override fun Decoration(field: @Composable () -> Unit) {
        Box {
            if (password.text.isEmpty()) {
                Placeholder(stringResource(R.string.setup_password_hint))
            }
            // Composed last so the field draws over the hint in the Box.
            field()
        }
    }
}
