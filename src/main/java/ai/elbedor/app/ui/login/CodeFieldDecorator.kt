/*
 * Decorates the login code field: while the field holds no text, a placeholder string in the
 * tertiary label colour is drawn centred behind the editable text.
 */
package ai.elbedor.app.ui.login

import ai.elbedor.app.R
import ai.elbedor.app.ui.theme.ElbedorColors

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.input.TextFieldDecorator
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle

private class CodeFieldDecorator(
    private val state: TextFieldState,
    private val style: TextStyle,
    private val colors: ElbedorColors,
) : TextFieldDecorator {
    @Composable
    override fun Decoration(innerTextField: @Composable () -> Unit) {
        Box(contentAlignment = Alignment.Center) {
            if (state.text.isEmpty()) {
                Text(
                    text = stringResource(R.string.login_code_placeholder),
                    style = style.copy(color = colors.tertiaryLabel),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // Drawn last so it stacks above the placeholder; it has to be called whether or not
            // the field is empty, or no editable text appears.
            innerTextField()
        }
    }
}
