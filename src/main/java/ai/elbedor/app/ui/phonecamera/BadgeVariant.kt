package ai.elbedor.app.ui.phonecamera

import androidx.compose.ui.graphics.Color

/**
 * The badge palette: warnings are amber, info is blue and the error is red,
 * each on a translucent light background.
 */
enum class BadgeVariant(val foreground: Color, val background: Color) {
    WARNING(
        foreground = Color(0xFFC49100),
        background = Color(0xFFFFF7ED).copy(alpha = 0.7f),
    ),

    INFO(
        foreground = Color(0xFF0030F5),
        background = Color(0xFFDBEAFE).copy(alpha = 0.7f),
    ),

    /**
     * The error background is slightly more opaque than the others: 0.8 alpha against 0.7.
     */
    ERROR(
        foreground = Color(0xFFC40000),
        background = Color(0xFFFFF6F1).copy(alpha = 0.8f),
    ),
}
