/*
 * Renders a compact rounded status badge for the phone camera broadcast. BroadcastStatusBadge maps
 * a BroadcastState to a label resource, colour variant and pulse flag, while LiveBadge uses a
 * fixed live label with the error variant and a pulse. Both pass to Badge, which draws a bordered
 * row holding a small dot and one line of text. When pulse is set, Badge adds an animated halo
 * behind the dot.
 */
package ai.elbedor.app.ui.phonecamera

import ai.elbedor.app.R
import ai.elbedor.shared.phonecamera.BroadcastState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Status badge for the current broadcast state.
 */
@Composable
fun BroadcastStatusBadge(broadcast: BroadcastState, modifier: Modifier = Modifier) {
    // The mapping yields three parts in order: string resource id, colour variant, pulse flag.
    val (labelRes, variant, pulse) = broadcast.badge()
    Badge(text = stringResource(labelRes), variant = variant, pulse = pulse, modifier = modifier)
}

/**
 * Pulsing "live" badge.
 */
@Composable
fun LiveBadge(modifier: Modifier = Modifier) {
    Badge(
        text = stringResource(R.string.camera_mode_live),
        variant = BadgeVariant.ERROR,
        pulse = true,
        modifier = modifier,
    )
}

/**
 * Idle and Failed share the failure label and error variant, and only Preparing and Reconnecting
 * pulse. Live shows the connected label in the info variant without pulsing.
 */
private fun BroadcastState.badge(): BadgeSpec = when (this) {
    BroadcastState.Idle -> BadgeSpec(R.string.camera_mode_status_failure, BadgeVariant.ERROR, pulse = false)
    BroadcastState.Preparing -> BadgeSpec(R.string.camera_mode_status_connecting, BadgeVariant.WARNING, pulse = true)
    BroadcastState.Live -> BadgeSpec(R.string.camera_mode_status_connected, BadgeVariant.INFO, pulse = false)
    is BroadcastState.Reconnecting -> BadgeSpec(R.string.camera_mode_status_reconnecting, BadgeVariant.WARNING, pulse = true)
    is BroadcastState.Failed -> BadgeSpec(R.string.camera_mode_status_failure, BadgeVariant.ERROR, pulse = false)
}

@Composable
private fun Badge(
    text: String,
    variant: BadgeVariant,
    pulse: Boolean,
    modifier: Modifier = Modifier,
) {
    // One shape is shared by background and border so the outline follows the rounded fill.
    val shape = RoundedCornerShape(8.dp)
    Row(
        modifier = modifier
            .background(variant.background, shape)
            .border(width = 1.dp, color = variant.foreground, shape = shape)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Halo and dot are stacked and centred, and the halo is drawn first so the solid 6dp dot
        // stays on top of it.
        Box(contentAlignment = Alignment.Center) {
            // The halo is composed only when pulse is true, so its infinite animation runs only
            // for pulsing badges.
            if (pulse) PulseHalo(color = variant.foreground)
            Box(
                modifier = Modifier
                    .size(6.dp)
                    .background(color = variant.foreground, shape = CircleShape),
            )
        }
        Text(
            text = text,
            color = variant.foreground,
            maxLines = 1,
            style = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Medium, lineHeight = 12.sp),
        )
    }
}

@Composable
private fun PulseHalo(color: Color) {
    // Progress runs from 0 to 1 every 1000 ms and then jumps back to 0 rather than reversing.
    val transition = rememberInfiniteTransition(label = "badge-pulse")
    val progress by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1_000),
            repeatMode = RepeatMode.Restart,
        ),
        label = "badge-pulse-progress",
    )
    // At progress 0.5 the halo is scaled to 1.5, about 9dp across, at alpha 0.375. At 1 it reaches
    // 12dp and is fully transparent. Scaling only affects drawing, so the layout slot stays 6dp.
    Box(
        modifier = Modifier
            .size(6.dp)
            .scale(1f + progress)
            .alpha((1f - progress) * 0.75f)
            .background(color = color, shape = CircleShape),
    )
}
