// Stand-in for RootEncoder's video sources (VideoSource, Camera2Source; not served by any
// registry). There is no camera under Robolectric: Camera2Source "opens" a synthetic camera whose
// frames the RTMP client fills with a moving pattern, and reports the opening to its callbacks.
package com.pedro.encoder.input.sources.video

import android.content.Context
import com.pedro.encoder.input.video.CameraCallbacks

abstract class VideoSource {
    @Volatile
    private var running = false

    /** Opens the source; true when it delivers frames. */
    open fun start(): Boolean {
        running = true
        return true
    }

    open fun stop() {
        running = false
    }

    fun isRunning(): Boolean = running

    /** Fills [out] with the synthetic picture of frame [index]. */
    open fun fillFrame(index: Long, out: ByteArray, offset: Int, length: Int) {
        for (i in 0 until length) out[offset + i] = ((index + i) and 0xFF).toByte()
    }
}

class Camera2Source(private val context: Context) : VideoSource() {
    @Volatile
    private var callbacks: CameraCallbacks? = null

    fun setCameraCallback(callbacks: CameraCallbacks?) {
        this.callbacks = callbacks
    }

    override fun start(): Boolean {
        val wasRunning = isRunning()
        super.start()
        if (!wasRunning) callbacks?.onCameraOpened()
        return true
    }
}
