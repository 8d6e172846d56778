package ai.elbedor.app.phonecamera

import android.view.Surface

/** The frame rotation and camera orientation for one display rotation, both in degrees. */
data class BroadcastOrientation(
    val frameRotation: Int,
    val cameraOrientation: Int,
) {
    companion object {
        /** A natural-portrait phone held upright. */
        val DEFAULT = of(Surface.ROTATION_0, isNaturalPortrait = true)

        fun of(displayRotation: Int, isNaturalPortrait: Boolean): BroadcastOrientation =
            BroadcastOrientation(
                FrameRotation.fromDisplay(displayRotation, isNaturalPortrait),
                FrameRotation.cameraOrientation(displayRotation),
            )

        /**
         * The frame rotation the preview shows: the screen's while idle, the stream's fixed one while
         * broadcasting or while the screen's is unknown.
         */
        fun previewFrameRotation(
            isBroadcastActive: Boolean,
            screen: BroadcastOrientation?,
            frame: BroadcastOrientation,
        ): Int = if (isBroadcastActive || screen == null) frame.frameRotation else screen.frameRotation
    }
}
