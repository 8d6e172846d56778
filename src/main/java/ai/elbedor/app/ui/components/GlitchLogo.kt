package ai.elbedor.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import ai.elbedor.app.R
import kotlin.coroutines.coroutineContext
import kotlin.random.Random
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.TimeSource
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

private const val GHOST_ALPHA = 0.22f

/**
 * The "elbedor" wordmark with a randomised glitch loop: calm spans broken by bursts of
 * RGB ghosting, horizontal slice tears and opacity flicker.
 *
 * @param height  glyph height; the box is about 2.9 times as wide.
 * @param isActive `false` draws the calm mark and runs no glitch loop.
 * @param color   colour of the wordmark.
 */
@Composable
fun GlitchLogo(
    height: Dp,
    modifier: Modifier = Modifier,
    isActive: Boolean = true,
    color: Color = LocalContentColor.current,
) {
    var frame by remember { mutableStateOf(GlitchFrame.Calm) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Restarted when isActive or the lifecycle owner changes; the loop only runs while the
    // owner is at least STARTED.
    LaunchedEffect(isActive, lifecycleOwner) {
        // Reset first, so a restart or an inactive mark never keeps a frame from an earlier loop.
        frame = GlitchFrame.Calm
        if (!isActive) return@LaunchedEffect
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            try {
                runGlitch { frame = it }
            } finally {
                // Leave the mark calm whenever the loop stops.
                frame = GlitchFrame.Calm
            }
        }
    }

    val mark = stringResource(R.string.logo_description)

    Canvas(
        modifier
            .size(width = height * ElbedorWordmark.ASPECT_RATIO, height = height)
            .semantics { contentDescription = mark },
    ) {
        drawGlitchFrame(frame, color)
    }
}

/**
 * Runs the glitch loop until cancelled: a calm span of 1200–2800ms, then a 180–420ms burst
 * of frames with decaying intensity, then a short low-intensity settle frame.
 */
internal suspend fun runGlitch(onFrame: (GlitchFrame) -> Unit) {
    while (coroutineContext.isActive) {
        onFrame(GlitchFrame.Calm)
        // The upper bound of nextLong is exclusive, so 2_801 allows delays up to 2800ms. The
        // bursts below use the same pattern.
        delay(Random.nextLong(1_200, 2_801).milliseconds)

        val burstEnd = TimeSource.Monotonic.markNow() +
            Random.nextLong(180, 421).milliseconds
        var intensity = Random.nextDouble(0.6, 1.0)
        while (burstEnd.hasNotPassedNow()) {
            onFrame(GlitchFrame.random(intensity))
            // Intensity falls about 12% per frame, so 1.0 becomes 0.88, then 0.77, then 0.68.
            intensity *= 0.88
            delay(Random.nextLong(40, 71).milliseconds)
        }
        // A low-intensity frame before the next calm span.
        onFrame(GlitchFrame.random(0.25))
        delay(60.milliseconds)
    }
}

private fun DrawScope.drawGlitchFrame(frame: GlitchFrame, color: Color) {
    // The wordmark path is 78 units high; scale it to the canvas height.
    val scale = size.height / ElbedorWordmark.DESIGN_HEIGHT
    // Slice shifts are measured in units of a 36th of the canvas height.
    val sliceUnit = size.height / 36f

    // RGB ghosting: two faint copies offset in opposite directions.
    if (frame.ghostOffset != 0f) {
        // ghostOffset and ghostLift are in dp and converted to pixels here; for example, 2 at
        // density 3 shifts 6px.
        val ghostOffsetPx = frame.ghostOffset * density
        val ghostLiftPx = frame.ghostLift * density
        drawContext.transform.translate(left = -ghostOffsetPx, top = ghostLiftPx)
        try {
            drawWordmark(scale, color, frame, alpha = GHOST_ALPHA)
        } finally {
            drawContext.transform.translate(left = ghostOffsetPx, top = -ghostLiftPx)
        }
        // The second ghost goes the opposite way. Each translate is undone in its own finally, so
        // the transform is back where it started before the next pass, even if a draw throws.
        drawContext.transform.translate(left = ghostOffsetPx, top = -ghostLiftPx)
        try {
            drawWordmark(scale, color, frame, alpha = GHOST_ALPHA)
        } finally {
            drawContext.transform.translate(left = -ghostOffsetPx, top = ghostLiftPx)
        }
    }

    // Slice tears — each band of the canvas drawn with its own horizontal translate.
    for (slice in frame.slices) {
        // At 72px height a sliceUnit is 2px, so a slice shift of 3 moves the band 6px.
        val shift = slice.shift * sliceUnit
        drawContext.transform.translate(left = shift, top = 0f)
        try {
            // The clip is wide enough horizontally that the shifted band is never cut off.
            val width = size.width
            val height = size.height
            // slice.top and slice.bottom are fractions of the height. The clip spans from one
            // width left of the canvas to two widths right of its left edge, so the band keeps its
            // full width while shifted.
            clipRect(
                left = -width,
                top = height * slice.top,
                right = width * 2f,
                bottom = height * slice.bottom,
                clipOp = ClipOp.Intersect,
            ) {
                drawWordmark(scale, color, frame, alpha = 1f)
            }
        } finally {
            drawContext.transform.translate(left = -shift, top = 0f)
        }
    }
}

/**
 * One pass of the wordmark. The path is in the wordmark's own coordinate space, so the
 * scale is applied as a canvas transform around the origin.
 */
private fun DrawScope.drawWordmark(scale: Float, color: Color, frame: GlitchFrame, alpha: Float) {
    withTransform({ scale(scaleX = scale, scaleY = scale, pivot = Offset.Zero) }) {
        // The pass alpha is multiplied by the frame opacity, so a ghost at opacity 0.5 draws at
        // 0.11.
        drawPath(ElbedorWordmark.path, color, alpha = alpha * frame.opacity)
    }
}

@Preview(name = "GlitchLogo")
@Composable
private fun GlitchLogoPreview() {
    GlitchLogo(height = 42.dp, isActive = false)
}
