package ai.elbedor.app.ui.login

import androidx.camera.core.ImageProxy

/** Returns the text of a QR code found in the frame, or null if there is none. */
fun interface QrDetector {
    /**
     * A single-method fun interface, so a lambda can serve as a detector.
     */
    fun detect(frame: ImageProxy): String?
}
