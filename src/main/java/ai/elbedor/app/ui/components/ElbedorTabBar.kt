/*
 * Draws a bottom navigation bar for any key type: a hairline divider over a row with one
 * equal-width tab per item, each tab an icon above a one-line label. The bar holds no selection
 * state. The caller passes the current `selected` key, and taps come back through `onSelect`, so
 * the highlight changes only when the caller recomposes with a new key.
 */
package ai.elbedor.app.ui.components

import ai.elbedor.app.ui.theme.ElbedorTheme
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * This is the height of the tab content only. The navigation-bar inset padding sits outside it, so
 * the total height is 49dp plus the system inset.
 */
private val TAB_BAR_HEIGHT = 49.dp
private val LABEL_SIZE = 10.sp
/**
 * Labels start at 10sp and step down to no smaller than 8sp to fit the cell width. Below that they
 * stay on one line and are not wrapped.
 */
private val MIN_LABEL_SIZE = 8.sp

/**
 * Custom bottom tab bar: a divider above a row of equally weighted,
 * selectable tabs, each showing an icon and a single-line label that
 * shrinks to fit, padded above the navigation bar insets.
 */
@Composable
fun <T> ElbedorTabBar(
    items: List<TabBarItem<T>>,
    selected: T,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = ElbedorTheme.colors
    Column(modifier = modifier.fillMaxWidth().background(colors.background)) {
        HorizontalDivider(thickness = 0.5.dp, color = colors.separator)
        Row(
            modifier = Modifier
                .windowInsetsPadding(WindowInsets.navigationBars)
                .height(TAB_BAR_HEIGHT)
                .fillMaxWidth()
                .selectableGroup(),
        ) {
            for (item in items) {
                // Selection uses the key type's `equals`, so items with duplicate keys would all
                // highlight together.
                val isSelected = item.key == selected
                val tint = if (isSelected) colors.accent else colors.secondaryLabel
                // `weight(1f)` splits the row width evenly among all items. Because the padding
                // comes after `selectable`, the touch target covers the whole cell while the
                // content is inset by 4dp.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .selectable(
                            selected = isSelected,
                            onClick = { onSelect(item.key) },
                            role = Role.Tab,
                        )
                        .padding(horizontal = 4.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // There is no content description because the label text beside the icon
                    // already names the tab inside the same selectable cell.
                    Icon(
                        painter = painterResource(item.icon),
                        contentDescription = null,
                        tint = tint,
                        modifier = Modifier.size(26.dp),
                    )
                    BasicText(
                        text = stringResource(item.label),
                        style = ElbedorTheme.typography.caption2.copy(
                            color = tint,
                            fontWeight = FontWeight.Medium,
                            textAlign = TextAlign.Center,
                        ),
                        softWrap = false,
                        maxLines = 1,
                        autoSize = TextAutoSize.StepBased(
                            minFontSize = MIN_LABEL_SIZE,
                            maxFontSize = LABEL_SIZE,
                        ),
                    )
                }
            }
        }
    }
}
