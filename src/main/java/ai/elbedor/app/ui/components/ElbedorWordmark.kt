package ai.elbedor.app.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.vector.PathParser

/**
 * Vector geometry for the elbedor wordmark. Source SVG viewBox is
 * 0,0 226x78; paths are stored verbatim and lazily parsed into a Compose
 * `Path` on first access, so consumers can paint the wordmark with any
 * color / scale they need.
 */
object ElbedorWordmark {

    /** SVG viewBox: `0 0 226 78`. */
    const val DESIGN_WIDTH: Float = 226f
    /**
     * ASPECT_RATIO is 226 / 78, about 2.897; a 113dp-wide wordmark is therefore about 39dp tall.
     */
    const val DESIGN_HEIGHT: Float = 78f

    /** Width / height of the wordmark bounding box. */
    const val ASPECT_RATIO: Float = DESIGN_WIDTH / DESIGN_HEIGHT

    /** Center of the eye circle, in design units. */
    private val eyeCenter = Offset(x = 136.499f, y = 38.8292f)

    /** Radius of the eye circle, in design units. */
    private const val EYE_RADIUS: Float = 4.49f

    /** Each entry is one contiguous glyph subpath. */
    private val svgPaths: List<String> = listOf(
        "M27.8043 19.6039H34.4112L21.1422 58.1445H13.2139L0 19.6039H6.60695L17.1781 50.9869L27.8043 19.6039Z",
        "M37.8536 58.1445V19.6039H44.0752V58.1445H37.8536Z",
        "M63.8599 19.6039C75.0917 19.6039 83.5706 27.6974 83.5706 38.8742C83.5706 49.9959 75.0366 58.1445 63.8599 58.1445H50.3707V19.6039H63.8599ZM63.9149 52.1982C71.6781 52.1982 77.3491 46.7475 77.3491 38.8742C77.3491 31.056 71.6781 25.5502 63.9149 25.5502H56.5922V52.1982H63.9149Z",
        "M113.374 25.5502H94.4338V35.5157H111.997V41.4619H94.4338V52.1982H113.374V58.1445H88.2123V19.6039H113.374V25.5502Z",
        "M164.455 52.1982H184.991V58.1445H156.691V52.1982L177.173 25.5502H157.627V19.6039H184.936V25.5502L164.455 52.1982Z",
        "M205.984 18.9432C217.271 18.9432 225.915 27.5323 225.97 38.8742C225.915 50.2161 217.271 58.8052 205.984 58.8052C194.697 58.8052 185.998 50.2161 185.998 38.8742C185.998 27.5323 194.697 18.9432 205.984 18.9432ZM205.984 24.8895C198.166 24.8895 192.275 30.8357 192.275 38.8742C192.275 46.9127 198.166 52.8589 205.984 52.8589C213.747 52.8589 219.639 46.9127 219.639 38.8742C219.639 30.8357 213.747 24.8895 205.984 24.8895Z",
        "M102.847 72.4414H128.984V77.4814H97.8071V64.0039H102.847V72.4414ZM175.289 77.4814H143.947V72.4414H170.249V64.0039H175.289V77.4814ZM128.984 5.04004H102.847V13.4775H97.8071V0H128.984V5.04004ZM175.289 13.4775H170.249V5.04004H143.947V0H175.289V13.4775Z",
        "M136.466 18.8781C147.714 18.8781 156.328 27.4376 156.383 38.7405C156.328 50.0434 147.714 58.6029 136.466 58.6029C125.218 58.6029 116.548 50.0434 116.548 38.7405C116.548 27.4376 125.218 18.8781 136.466 18.8781ZM136.466 24.8039C128.674 24.8039 122.803 30.7297 122.803 38.7405C122.803 46.7513 128.674 52.6771 136.466 52.6771C144.202 52.6771 150.073 46.7513 150.073 38.7405C150.073 30.7297 144.202 24.8039 136.466 24.8039Z",
    )

    /**
     * Single Compose `Path` ready to draw — wordmark glyphs + the eye
     * circle. Built once and cached.
     */
    val path: Path by lazy {
        // Coordinates stay in design units, so callers scale by target width / 226, e.g. 0.5 for
        // 113 pixels.
        val combined = Path()
        for (raw in svgPaths) {
            // Each subpath is added without an offset, keeping its original viewBox position.
            combined.addPath(PathParser().parsePathString(raw).toPath())
        }
        // The eye's bounds span 132.009 to 140.989 horizontally and 34.3392 to 43.3192 vertically.
        combined.addOval(Rect(eyeCenter, EYE_RADIUS))
        // Every access returns this same Path instance, so a transform applied to it is seen by
        // all callers.
        combined
    }
}
