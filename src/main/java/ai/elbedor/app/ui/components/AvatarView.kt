package ai.elbedor.app.ui.components

import ai.elbedor.app.R
import ai.elbedor.app.ui.theme.ElbedorTheme
import ai.elbedor.shared.auth.ElbedorUser
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage

/**
 * Circular avatar showing the user's initials (or a person icon when there is no user),
 * overlaid by the picture at [avatarUrl] when one is given.
 *
 * Always drawn on a light-grey circle backdrop with dark (label) content. The initials glyph
 * size scales with [size] (38% of the circle), the fallback icon takes 40% of it.
 */
@Composable
fun AvatarView(
    user: ElbedorUser?,
    avatarUrl: String?,
    modifier: Modifier = Modifier,
    size: Dp = 56.dp,
) {
    val colors = ElbedorTheme.colors
    // Used as the only content description, so a null user still gets a spoken label.
    val fullName = user?.fullName ?: stringResource(R.string.avatar_description)
    // clip() comes before background() and the content, so both the backdrop and the cropped
    // picture stay circular.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(colors.label.copy(alpha = 0.08f))
            .border(width = 1.dp, color = colors.label.copy(alpha = 0.08f), shape = CircleShape)
            // Single combined announcement: clearAndSetSemantics discards the semantics of the
            // inner content so TalkBack reads one element per avatar.
            .clearAndSetSemantics { contentDescription = fullName },
        contentAlignment = Alignment.Center,
    ) {
        if (user != null) {
            // Converting dp to sp through the density cancels the user's font scale, so the
            // initials stay 38% of the circle: 56.dp gives about 21.3.
            Text(
                text = user.initials,
                color = colors.label,
                fontSize = with(LocalDensity.current) { (size * 0.38f).toSp() },
                style = ElbedorTheme.typography.body.copy(fontWeight = FontWeight.SemiBold),
            )
        } else {
            // Null description because the box's semantics already replace everything inside it.
            Icon(
                painter = painterResource(R.drawable.ic_person),
                contentDescription = null,
                modifier = Modifier.size(size * 0.4f),
                tint = colors.secondaryLabel,
            )
        }
        // Declared last so the picture stacks over the initials or icon, which show wherever the
        // image draws nothing.
        if (avatarUrl != null) {
            AsyncImage(
                model = avatarUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

@Preview(name = "Light")
@Composable
private fun AvatarViewPreview() {
    ElbedorTheme {
        Box(Modifier.padding(12.dp)) { AvatarView(user = null, avatarUrl = null) }
    }
}
