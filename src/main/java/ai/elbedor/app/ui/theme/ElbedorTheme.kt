package ai.elbedor.app.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

/**
 * Access point for the current theme values inside a composition.
 */
object ElbedorTheme {
    /** Current color palette, from `LocalElbedorColors`. */
    val colors: ElbedorColors
        /**
         * Reads the nearest provided palette without emitting anything, so a nested provider
         * overrides it for its subtree.
         */
        @Composable
        @ReadOnlyComposable
        get() = LocalElbedorColors.current

    /** Current type scale, from `LocalElbedorTypography`. */
    val typography: ElbedorTypography
        @Composable
        @ReadOnlyComposable
        get() = LocalElbedorTypography.current
}
