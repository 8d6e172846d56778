/*
 * Lays out three content slots (controls or header, preview, footer) and sizes the preview from
 * the camera frame's aspect ratio. In portrait it stacks header, preview and footer, and shrinks a
 * portrait-frame preview to fit a bounded viewport. In landscape the preview fills the left slot
 * and both control slots stack in a right-hand panel. Frame width and height must be nonzero,
 * because every size is derived by integer division by them.
 */
package ai.elbedor.app.ui.phonecamera

import ai.elbedor.app.ui.theme.ElbedorDimens
import androidx.compose.foundation.ScrollState
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.unit.Constraints
import kotlin.math.max
import kotlin.math.min

/**
 * Layout for the broadcast screen: in landscape the preview sits on the left and the controls on the right, in
 * portrait the header sits above the preview and the footer below it.
 */
internal class BroadcastLayoutMeasurePolicy(
    private val isLandscape: Boolean,
    private val frameHeight: Int,
    private val frameWidth: Int,
    private val isPortraitFrame: Boolean,
    private val viewportHeight: Int,
    private val scroll: ScrollState,
) : MultiContentMeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<List<Measurable>>,
        constraints: Constraints,
    ): MeasureResult {
        // Slot order follows the content list, and each slot uses only its first measurable.
        val controlsMeasurables = measurables[0]
        val previewMeasurables = measurables[1]
        val fullWidthMeasurables = measurables[2]
        val sectionGap = SECTION_GAP.roundToPx()
        val listMarginPx = ElbedorDimens.listMargin.roundToPx()
        val width = constraints.maxWidth
        if (!isLandscape) {
            val header = controlsMeasurables.first().measure(Constraints(maxWidth = width))
            val footer = fullWidthMeasurables.first().measure(Constraints(maxWidth = width))
            // This is the full-width height for the frame's aspect ratio: a width of 1080 with a
            // 1080x1920 frame gives 1920.
            val maxPreviewHeight = width * frameHeight / frameWidth
            val previewHeight = if (!isPortraitFrame || viewportHeight == Int.MAX_VALUE) {
                maxPreviewHeight
            } else {
                // Capping the minimum at the maximum keeps the coerceIn range valid on narrow
                // screens.
                val minPreviewHeight = MIN_PORTRAIT_PREVIEW_HEIGHT.roundToPx().coerceAtMost(maxPreviewHeight)
                val columnContentHeight = listMarginPx * 2 + header.height + footer.height + sectionGap * 2
                val availablePreviewHeight = viewportHeight - columnContentHeight
                // For example, viewport 2000, margin 40, gap 24, header 300 and footer 400 leave
                // 2000 - 828 = 1172, so the preview is 1172 tall.
                availablePreviewHeight.coerceIn(minPreviewHeight, maxPreviewHeight)
            }
            // Width follows from the clamped height: 1080 * 1172 / 1920 truncates to 659, which is
            // then centred at x = 210.
            val previewWidth = frameWidth * previewHeight / frameHeight
            val previewPlaceable = previewMeasurables.first()
                .measure(Constraints.fixed(previewWidth, previewHeight))
            val previewTop = header.height + sectionGap
            val footerTop = previewTop + previewHeight + sectionGap
            return layout(width, footerTop + footer.height) {
                header.place(0, 0)
                previewPlaceable.place((width - previewWidth) / 2, previewTop)
                footer.place(0, footerTop)
            }
        }

        val targetPanelWidth = CONTROLS_WIDTH.roundToPx()
        val panelWidth = targetPanelWidth.coerceAtMost(width)
        val previewSlotWidth = width - panelWidth
        val controls = controlsMeasurables.first().measure(Constraints(maxWidth = panelWidth))
        val fullWidthControls = fullWidthMeasurables.first().measure(Constraints(maxWidth = panelWidth))
        val controlsContentHeight = controls.height + sectionGap + fullWidthControls.height
        // With an unbounded viewport the preview height matches the stacked controls; otherwise it
        // is the viewport minus both margins, never negative.
        val contentHeight = if (viewportHeight == Int.MAX_VALUE) {
            controlsContentHeight
        } else {
            (viewportHeight - listMarginPx * 2).coerceAtLeast(0)
        }
        val previewMaxWidth = (previewSlotWidth - listMarginPx).coerceAtLeast(0)
        // The preview is bounded by both the slot width less one margin and the available height,
        // and its height is re-derived from the chosen width to keep the aspect ratio.
        val previewWidth = min(previewMaxWidth, contentHeight * frameWidth / frameHeight)
        val previewFinalHeight = previewWidth * frameHeight / frameWidth
        val preview = previewMeasurables.first().measure(Constraints.fixed(previewWidth, previewFinalHeight))
        // The layout takes the taller of the stacked controls and the visible area, so the
        // controls can scroll.
        val columnHeight = max(controlsContentHeight, contentHeight)
        return layout(width, columnHeight) {
            // Keeps the preview vertically centred in the visible viewport while the column scrolls.
            val previewY = scroll.value + (contentHeight - previewFinalHeight) / 2
            preview.place((previewMaxWidth - previewWidth) / 2, previewY)
            controls.place(previewSlotWidth, 0)
            fullWidthControls.place(previewSlotWidth, controls.height + sectionGap)
        }
    }
}
