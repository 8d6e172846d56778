/*
 * Draws a fixed-size, rounded, theme-filled box with a small tinted placeholder icon centred in
 * it. When a URL is given, a Coil-loaded remote image is stacked over the icon, so the icon shows
 * until the image covers it.
 */
package ai.elbedor.app.ui.components

import ai.elbedor.app.ui.theme.ElbedorDimens
import ai.elbedor.app.ui.theme.ElbedorTheme
import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage

@Composable
fun RemoteThumbnail(
    url: String?,
    @DrawableRes placeholderIcon: Int,
    width: Dp,
    height: Dp,
    modifier: Modifier = Modifier,
) {
    val colors = ElbedorTheme.colors
    // Clip comes before background so the fill is cut to the rounded corners; the same clip also
    // trims the cropped image.
    Box(
        modifier = modifier
            .size(width, height)
            .clip(RoundedCornerShape(ElbedorDimens.thumbnailCorner))
            .background(colors.tertiaryFill),
        contentAlignment = Alignment.Center,
    ) {
        // Always drawn behind the (possibly transparent or still loading) remote image.
        Icon(
            painter = painterResource(placeholderIcon),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = colors.secondaryLabel,
        )
        // With a null URL nothing is loaded and only the placeholder icon is shown.
        if (url != null) {
            // Crop scales the image to cover the whole box, cutting off overflow, so any aspect
            // ratio fills width by height.
            AsyncImage(
                model = url,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}
