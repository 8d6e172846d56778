/*
 * Checks how BroadcastOrientation turns a display rotation into a frame rotation and a screen
 * lock, and which frame rotation the preview uses. It needs no Robolectric runner, because only
 * the Surface and ActivityInfo constants are used from Android.
 */
package ai.elbedor.app.phonecamera

import android.content.pm.ActivityInfo
import android.view.Surface
import org.junit.Assert.assertEquals
import org.junit.Test

class BroadcastOrientationTest {
    @Test
    fun eachDisplayRotationGivesTheStreamsRotationAndTheLockThatHoldsIt() {
        val rotations = listOf(Surface.ROTATION_0, Surface.ROTATION_90, Surface.ROTATION_180, Surface.ROTATION_270)
        // For a phone whose natural orientation is portrait, rotations 0, 90, 180 and 270 give
        // frame rotations 90, 0, 270 and 180, the first value of each pair; rotation 0 equals
        // DEFAULT.
        val phone = rotations.map { BroadcastOrientation.of(it, isNaturalPortrait = true) }
        assertEquals(
            listOf(BroadcastOrientation(90, 0), BroadcastOrientation(0, 270), BroadcastOrientation(270, 180), BroadcastOrientation(180, 90)),
            phone,
        )
        assertEquals(BroadcastOrientation.DEFAULT, phone[0])
        // Each phone frame rotation maps through FrameRotation.screenOrientation to a lock: 90 to
        // portrait, 0 to landscape, 270 to reverse portrait and 180 to reverse landscape.
        assertEquals(
            listOf(
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT,
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
            ),
            phone.map { FrameRotation.screenOrientation(it.frameRotation) },
        )
        // A tablet whose natural orientation is landscape streams its upright picture unrotated.
        assertEquals(listOf(0, 270, 180, 90), rotations.map { BroadcastOrientation.of(it, isNaturalPortrait = false).frameRotation })
    }

    @Test
    fun thePreviewFollowsTheScreenOnlyWhileIdle() {
        // With the screen at 90, of gives frame rotation 0, while DEFAULT gives 90. When idle the
        // preview takes the screen's 0. During a broadcast it takes the stream's 90, and with no
        // screen value it also falls back to the stream's 90.
        val screen = BroadcastOrientation.of(Surface.ROTATION_90, isNaturalPortrait = true)
        val stream = BroadcastOrientation.DEFAULT
        assertEquals(
            listOf(0, 90, 90),
            listOf(
                BroadcastOrientation.previewFrameRotation(isBroadcastActive = false, screen = screen, frame = stream),
                BroadcastOrientation.previewFrameRotation(isBroadcastActive = true, screen = screen, frame = stream),
                BroadcastOrientation.previewFrameRotation(isBroadcastActive = false, screen = null, frame = stream),
            ),
        )
    }
}
