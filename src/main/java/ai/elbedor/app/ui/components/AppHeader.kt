package ai.elbedor.app.ui.components

import ai.elbedor.app.R
import ai.elbedor.app.ui.theme.ElbedorDimens
import ai.elbedor.app.ui.theme.ElbedorTheme
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

/**
 * The app header bar: the logo centered at the top of the screen. When [onBack] is
 * non-null a back button sits at the leading edge; otherwise the title stays centered via
 * [CenterAlignedTopAppBar]. [actions] fills the trailing slot.
 */
@Composable
fun AppHeader(
    onBack: (() -> Unit)?,
    modifier: Modifier = Modifier,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // Read once so the title and the bar colors come from the same theme.
    val colors = ElbedorTheme.colors
    // The center-aligned bar keeps the logo centered whether or not the leading back button is
    // present.
    CenterAlignedTopAppBar(
        modifier = modifier,
        expandedHeight = ElbedorDimens.headerHeight,
        title = {
            GlitchLogo(
                height = ElbedorDimens.headerLogoHeight,
                modifier = Modifier.debugSettingsTap(LocalDebugSettingsOpener.current),
                color = colors.label,
            )
        },
        navigationIcon = {
            if (onBack != null) {
                // When onBack is null, nothing is composed here, so no empty touch target is left
                // at the leading edge.
                IconButton(onClick = onBack) {
                    // The icon has no visible text, so "Back" is its only accessibility label.
                    Icon(
                        painter = painterResource(R.drawable.ic_arrow_back),
                        contentDescription = stringResource(R.string.action_back),
                    )
                }
            }
        },
        actions = actions,
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = colors.groupedBackground,
            navigationIconContentColor = colors.accent,
            actionIconContentColor = colors.accent,
        ),
    )
}

@Preview(showBackground = true, backgroundColor = 0xFF000000)
@Composable
private fun AppHeaderPreview() {
    // AppHeader reads ElbedorTheme.colors, so the preview needs the theme around it.
    ElbedorTheme {
        AppHeader(onBack = null, modifier = Modifier.padding(top = 40.dp))
    }
}
