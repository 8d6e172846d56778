/*
 * Builds the app's modal bottom sheet and a text button that fits its top bar. ElbedorSheet opens
 * a fully expanded ModalBottomSheet with a center-aligned top bar holding the title, navigation
 * slot and action row, then places the caller's content in a column below. Colors come from
 * ElbedorTheme under ProvideElevatedColors, and sheetProperties reads that same palette to set the
 * system bars.
 */
package ai.elbedor.app.ui.components

import ai.elbedor.app.ui.theme.ProvideElevatedColors
import ai.elbedor.app.ui.theme.ElbedorDimens
import ai.elbedor.app.ui.theme.ElbedorTheme

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ModalBottomSheetProperties
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Bottom sheet without drag handle, with a centered top bar (single-line title plus optional
 * navigation and actions) and body content on the grouped background color.
 */
@Composable
fun ElbedorSheet(
    title: String,
    onDismiss: () -> Unit,
    navigationAction: @Composable () -> Unit = {},
    actions: @Composable RowScope.() -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    // Everything inside, including sheetProperties, reads ElbedorTheme.colors under this provider,
    // so the sheet, its top bar and the system-bar choice all see one palette.
    ProvideElevatedColors {
        val sheetColors = ElbedorTheme.colors
        // With skipPartiallyExpanded the sheet has no half-open state, and with no drag handle the
        // top bar is the first thing drawn.
        ModalBottomSheet(
            onDismissRequest = onDismiss,
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = sheetColors.groupedBackground,
            dragHandle = null,
            properties = sheetProperties(),
        ) {
            // WindowInsets(0) stops the bar from adding status-bar padding inside the sheet, so
            // its height is exactly ElbedorDimens.headerHeight.
            CenterAlignedTopAppBar(
                title = {
                    Text(
                        text = title,
                        style = ElbedorTheme.typography.headline,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                },
                navigationIcon = navigationAction,
                actions = actions,
                expandedHeight = ElbedorDimens.headerHeight,
                windowInsets = WindowInsets(0),
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = sheetColors.groupedBackground,
                    titleContentColor = sheetColors.label,
                ),
            )
            // Fills the space under the bar, and because content is a ColumnScope lambda, callers
            // can use weight and alignment modifiers.
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                content = content,
            )
        }
    }
}

/**
 * Light system bar appearance unless the current palette is dark.
 */
@Composable
private fun sheetProperties(): ModalBottomSheetProperties {
    // A dark palette gives false to both flags, so the system bars get light icons; a light
    // palette gives true and dark icons.
    val isDarkMode = ElbedorTheme.colors.isDark
    return ModalBottomSheetProperties(
        isAppearanceLightStatusBars = !isDarkMode,
        isAppearanceLightNavigationBars = !isDarkMode,
    )
}

/**
 * Accent-colored body text, SemiBold when bold is true; the 8 dp horizontal padding keeps it
 * compact in a bar slot.
 */
@Composable
fun SheetTextButton(
    text: String,
    onClick: () -> Unit,
    bold: Boolean = false,
) {
    TextButton(onClick = onClick, contentPadding = PaddingValues(horizontal = 8.dp)) {
        Text(
            text = text,
            style = ElbedorTheme.typography.body.copy(
                fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal,
            ),
            color = ElbedorTheme.colors.accent,
        )
    }
}
