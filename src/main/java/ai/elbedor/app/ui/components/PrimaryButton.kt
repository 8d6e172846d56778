/*
 * Draws one Material3 button whose colors come from ElbedorTheme and whose content is either the
 * text label or a spinner. isBusy changes only the colors and content; whether the button reacts
 * to clicks depends on enabled alone.
 */
package ai.elbedor.app.ui.components

import ai.elbedor.app.ui.theme.ElbedorDimens
import ai.elbedor.app.ui.theme.ElbedorTheme
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Кнопка на всю ширину: минимальная высота из buttonHeight, радиус из fieldCorner.
 * destructive-вариант тянет красный вместо label-цвета.
 * Пока isBusy, вместо текста показывается индикатор, а выключенная кнопка сохраняет обычные цвета.
 */
@Composable
fun PrimaryButton(
    text: String,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isBusy: Boolean = false,
    destructive: Boolean = false,
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
) {
    val colors = ElbedorTheme.colors
    val containerColor = if (destructive) colors.red else colors.label
    val shape = RoundedCornerShape(ElbedorDimens.fieldCorner)

    // Only the disabled pair depends on isBusy. For example, enabled = false, isBusy = true and
    // destructive = true gives a red container with a background-colored spinner, while enabled =
    // false and isBusy = false gives fill with tertiaryLabel.
    val buttonColors = ButtonDefaults.buttonColors(
        containerColor = containerColor,
        contentColor = colors.background,
        disabledContainerColor = if (isBusy) containerColor else colors.fill,
        disabledContentColor = if (isBusy) colors.background else colors.tertiaryLabel,
    )

    Button(
        onClick = onClick,
        enabled = enabled,
        shape = shape,
        colors = buttonColors,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = ElbedorDimens.buttonHeight),
        contentPadding = contentPadding,
    ) {
        if (isBusy) {
            // The spinner color is set by hand to match contentColor, and it keeps a fixed 20dp
            // size, so the button's height is still set by the heightIn minimum.
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = colors.background,
                strokeWidth = 2.dp,
            )
        } else {
            Text(text, style = ElbedorTheme.typography.body)
        }
    }
}
