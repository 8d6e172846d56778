package ai.elbedor.app.ui.theme

import androidx.compose.ui.unit.dp

/**
 * Fixed dp measurements that don't vary per theme — spacing, radii, control
 * heights. Kept here as one source instead of scattered inline literals
 * throughout the screens.
 */
object ElbedorDimens {
    /** List section horizontal margin. */
    val listMargin = 16.dp

    /** List row horizontal padding. */
    val listRowPadding = 16.dp

    /** List row min height. */
    val listRowMinHeight = 44.dp

    /** List row vertical padding. */
    val listRowVerticalPadding = 11.dp

    /** List section corner radius. */
    val listSectionCorner = 10.dp

    /** Spacing between list sections. */
    val listSectionSpacing = 20.dp

    /** List section header spacing. */
    val listHeaderBottomPadding = 6.dp

    /** List section footer spacing. */
    val listFooterTopPadding = 6.dp

    /** List top margin below topbar. */
    val listTopMargin = 8.dp

    /** Screen horizontal padding. */
    val screenPadding = 24.dp

    /** Card corner. */
    val cardCorner = 20.dp

    /** Card inner padding. */
    val cardPadding = 24.dp

    /** Text field rounded corner. */
    val fieldCorner = 12.dp

    /** Primary button height. */
    val buttonHeight = 48.dp

    /** Secondary button height. */
    val secondaryButtonHeight = 44.dp

    /** List thumbnail corner. */
    val thumbnailCorner = 8.dp

    /** Compact topbar height. */
    val headerHeight = 44.dp

    /** Compact topbar logo height. */
    val headerLogoHeight = 22.dp

    /** Login logo height. */
    val loginLogoHeight = 40.dp
}
