package ai.elbedor.app.ui.phonecamera

import ai.elbedor.app.phonecamera.BroadcastOrientation

/** True once the orientation differs from the one first seen. */
internal class OrientationSettledPredicate(
    private val seen: BroadcastOrientation,
) {
    /**
     * Any value different from the first one counts as settled; equal values never do.
     */
    suspend operator fun invoke(value: BroadcastOrientation): Boolean = value != seen
}
