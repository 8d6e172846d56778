package ai.elbedor.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Elbedor color palette, shared by every screen and provided app-wide
 * through `LocalElbedorColors`.
 */
data class ElbedorColors(
    val label: Color,
    val secondaryLabel: Color,
    val tertiaryLabel: Color,
    val background: Color,
    val groupedBackground: Color,
    val secondaryGroupedBackground: Color,
    val tertiaryGroupedBackground: Color,
    val fill: Color,
    val secondaryFill: Color,
    val tertiaryFill: Color,
    val quaternaryFill: Color,
    val separator: Color,
    val accent: Color,
    val red: Color,
    val green: Color,
    val orange: Color,
    val isDark: Boolean,
) {
    /**
     * Elevated variant for surfaces drawn above the page, such as sheets and
     * popovers. In dark mode the background colors are raised one step
     * lighter. Light mode returns the palette unchanged, so call sites don't
     * have to branch on `isDark` themselves.
     */
    fun elevated(): ElbedorColors = if (!isDark) this else copy(
        background = Color(0xFF1C1C1E),
        groupedBackground = Color(0xFF1C1C1E),
        secondaryGroupedBackground = Color(0xFF2C2C2E),
        tertiaryGroupedBackground = Color(0xFF3A3A3C),
    )

    /**
     * Each value is 0xAARRGGBB, so the first byte is alpha: 0x99 is 153/255, about 60% opacity,
     * and 0x4D about 30%. Labels, fills and separators are therefore translucent and take their
     * final tone from the surface under them. Literals above Int range, such as 0x99545458, are
     * Long, and toInt keeps the same 32 bits. Keep isDark matching each palette, because
     * elevated() relies on it.
     */
    companion object {
        /** Light palette. */
        val Light = ElbedorColors(
            label = Color(0xFF000000),
            secondaryLabel = Color(0x993C3C43),
            tertiaryLabel = Color(0x4D3C3C43),
            background = Color(0xFFFFFFFF),
            groupedBackground = Color(0xFFF2F2F7),
            secondaryGroupedBackground = Color(0xFFFFFFFF),
            tertiaryGroupedBackground = Color(0xFFF2F2F7),
            fill = Color(0x33787880),
            secondaryFill = Color(0x29787880),
            tertiaryFill = Color(0x1F767680),
            quaternaryFill = Color(0x14747480),
            separator = Color(0x4A3C3C43),
            accent = Color(0xFF007AFF),
            red = Color(0xFFFF3B30),
            green = Color(0xFF34C759),
            orange = Color(0xFFFF9500),
            isDark = false,
        )

        /** Dark palette. */
        val Dark = ElbedorColors(
            label = Color(0xFFFFFFFF),
            secondaryLabel = Color(0x99EBEBF5),
            tertiaryLabel = Color(0x4DEBEBF5),
            background = Color(0xFF000000),
            groupedBackground = Color(0xFF000000),
            secondaryGroupedBackground = Color(0xFF1C1C1E),
            tertiaryGroupedBackground = Color(0xFF2C2C2E),
            fill = Color(0x5C787880),
            secondaryFill = Color(0x52787880),
            tertiaryFill = Color(0x3D767680),
            quaternaryFill = Color(0x2E767680),
            separator = Color(0x99545458.toInt()),
            accent = Color(0xFF0A84FF),
            red = Color(0xFFFF453A),
            green = Color(0xFF30D158),
            orange = Color(0xFFFF9F0A),
            isDark = true,
        )
    }
}
