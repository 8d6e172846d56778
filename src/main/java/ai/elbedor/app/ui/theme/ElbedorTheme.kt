package ai.elbedor.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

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

/**
 * Static locals recompose the whole provided subtree when the value changes, which suits a palette
 * that only flips with dark mode. Without an enclosing ElbedorTheme, reads fall back to the light
 * palette and default typography.
 */
internal val LocalElbedorColors = staticCompositionLocalOf { ElbedorColors.Light }
internal val LocalElbedorTypography = staticCompositionLocalOf { ElbedorTypography() }

/**
 * Built once at top level because corners do not vary by mode.
 */
private val shapes =
  Shapes(
    extraSmall = RoundedCornerShape(ElbedorDimens.thumbnailCorner),
    small = RoundedCornerShape(ElbedorDimens.thumbnailCorner),
    medium = RoundedCornerShape(ElbedorDimens.fieldCorner),
    large = RoundedCornerShape(ElbedorDimens.cardCorner),
    extraLarge = RoundedCornerShape(ElbedorDimens.cardCorner),
  )

/**
 * Single source of visual truth. Provides the raw palette and typography through composition
 * locals and maps them onto Material 3 roles in light and dark mode.
 */
@Composable
public fun ElbedorTheme(
  darkTheme: Boolean = isSystemInDarkTheme(),
  content: @Composable () -> Unit,
) {
  val colors = if (darkTheme) ElbedorColors.Dark else ElbedorColors.Light
  // Keyed on the palette so switching dark mode rebuilds the scheme. Typography does not depend on
  // the mode, so it is remembered once without a key.
  val scheme = remember(colors) { colors.toMaterial() }
  val typography = remember { ElbedorTypography() }
  val materialTypography = remember { typography.toMaterial() }
  CompositionLocalProvider(
    LocalElbedorColors provides colors,
    LocalElbedorTypography provides typography,
  ) {
    MaterialTheme(
      colorScheme = scheme,
      shapes = shapes,
      typography = materialTypography,
      content = content,
    )
  }
}

/** Provides the elevated variant of the current palette to [content]. */
@Composable
public fun ProvideElevatedColors(content: @Composable () -> Unit) {
  CompositionLocalProvider(
    LocalElbedorColors provides ElbedorTheme.colors.elevated(),
    content = content,
  )
}

private fun ElbedorColors.toMaterial(): ColorScheme {
  // Starting from the matching Material base keeps roles not overridden below (such as tertiary)
  // consistent with the mode.
  val scheme = if (isDark) darkColorScheme() else lightColorScheme()
  // A transparent surfaceTint stops Material 3 tonal elevation from tinting surfaces, so they keep
  // the exact grouped background colors.
  return scheme.copy(
    primary = accent,
    onPrimary = Color.White,
    primaryContainer = accent,
    onPrimaryContainer = Color.White,
    secondary = label,
    onSecondary = background,
    secondaryContainer = tertiaryFill,
    onSecondaryContainer = label,
    background = groupedBackground,
    onBackground = label,
    surface = secondaryGroupedBackground,
    onSurface = label,
    surfaceVariant = tertiaryFill,
    onSurfaceVariant = secondaryLabel,
    surfaceTint = Color.Transparent,
    error = red,
    onError = Color.White,
    outline = separator,
    outlineVariant = separator,
    surfaceContainerLowest = secondaryGroupedBackground,
    surfaceContainerLow = secondaryGroupedBackground,
    surfaceContainer = secondaryGroupedBackground,
    surfaceContainerHigh = secondaryGroupedBackground,
    surfaceContainerHighest = tertiaryGroupedBackground,
  )
}

private fun ElbedorTypography.toMaterial(): Typography =
  Typography(
    displayLarge = largeTitle,
    displayMedium = largeTitle,
    displaySmall = title,
    headlineLarge = title,
    headlineMedium = title2,
    headlineSmall = title3,
    titleLarge = title3,
    titleMedium = headline,
    titleSmall = subheadline.copy(fontWeight = FontWeight.SemiBold),
    bodyLarge = body,
    bodyMedium = subheadline,
    bodySmall = footnote,
    labelLarge = subheadline.copy(fontWeight = FontWeight.Medium),
    labelMedium = footnote,
    labelSmall = caption,
  )
