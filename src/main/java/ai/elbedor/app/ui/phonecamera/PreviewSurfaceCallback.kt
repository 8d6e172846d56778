/*
 * Surface holder callback that ties a SurfaceView's surface to the publisher. The preview is
 * attached when the surface is created, resized to each new surface size, and detached when the
 * surface is destroyed.
 */
package ai.elbedor.app.ui.phonecamera

import ai.elbedor.app.phonecamera.RootEncoderPublisher
import android.view.SurfaceHolder
import android.view.SurfaceView

class PreviewSurfaceCallback(
    private val publisher: RootEncoderPublisher,
    private val view: SurfaceView,
) : SurfaceHolder.Callback {
    override fun surfaceCreated(holder: SurfaceHolder) {
        publisher.attachPreview(view)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        publisher.resizePreview(view, width, height)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        publisher.detachPreview(view)
    }
}
