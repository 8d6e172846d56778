/*
 * Draws a text field inside a Box, with a placeholder string layered beneath it while the field
 * state holds no text.
 */
package ai.elbedor.app.ui.setup

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.text.input.TextFieldDecorator
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.Composable

/** Shows [placeholder] behind the field while its text is empty. */
internal class FormFieldDecorator(
    private val state: TextFieldState,
    private val placeholder: String,
) : TextFieldDecorator {
    @Composable
    override fun Decoration(field: @Composable () -> Unit) {
        Box {
            if (state.text.isEmpty()) {
                Placeholder(placeholder)
            }
            // Drawn after the placeholder so the field sits on top.
            field()
        }
    }
}
