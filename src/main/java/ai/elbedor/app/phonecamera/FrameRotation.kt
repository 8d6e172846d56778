package ai.elbedor.app.phonecamera

import android.content.pm.ActivityInfo
import android.view.Surface

/** Maps display rotations to frame rotations in degrees and frame rotations to screen orientations. */
object FrameRotation {
    const val PORTRAIT = 90
    const val REVERSE_PORTRAIT = 270
    const val LANDSCAPE = 0
    const val REVERSE_LANDSCAPE = 180

    /**
     * The frame rotation for a `Surface.ROTATION_*` display rotation, offset by 90° on devices whose
     * natural orientation is portrait.
     */
    fun fromDisplay(displayRotation: Int, isNaturalPortrait: Boolean): Int =
        Math.floorMod((if (isNaturalPortrait) PORTRAIT else LANDSCAPE) - degrees(displayRotation), 360)

    /** The counter-rotation in degrees for a `Surface.ROTATION_*` display rotation. */
    fun cameraOrientation(displayRotation: Int): Int =
        Math.floorMod(-degrees(displayRotation), 360)

    /**
     * Unknown rotation values count as 0. For example, fromDisplay(ROTATION_270, true) =
     * floorMod(90 - 270, 360) = 180.
     */
    private fun degrees(displayRotation: Int): Int = when (displayRotation) {
        Surface.ROTATION_90 -> PORTRAIT
        Surface.ROTATION_180 -> REVERSE_LANDSCAPE
        Surface.ROTATION_270 -> REVERSE_PORTRAIT
        else -> LANDSCAPE
    }

    fun isPortrait(frameRotation: Int): Boolean =
        frameRotation == PORTRAIT || frameRotation == REVERSE_PORTRAIT

    /**
     * Any value other than the three named rotations, including 0, maps to landscape.
     */
    fun screenOrientation(frameRotation: Int): Int = when (frameRotation) {
        PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        REVERSE_PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
        REVERSE_LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
        else -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    }
}
