// Stand-in for RootEncoder's GlStreamInterface and RenderErrorCallback (com.pedro.library.view;
// not served by any registry). There is no GL pipeline: it keeps the preview surface, preview
// resolution and render-error callback as state, and the fps cap the RTMP client obeys.
package com.pedro.library.view

import android.view.Surface

interface RenderErrorCallback {
    fun onRenderError(error: RuntimeException)
}

class GlStreamInterface {
    @Volatile
    internal var renderError: RenderErrorCallback? = null

    @Volatile
    internal var surface: Surface? = null

    @Volatile
    internal var previewSize = 0 to 0

    /** 0 = no cap. */
    @Volatile
    internal var maxFps = 0

    fun setRenderErrorCallback(callback: RenderErrorCallback?) {
        renderError = callback
    }

    fun attachPreview(surface: Surface) {
        this.surface = surface
    }

    fun setPreviewResolution(width: Int, height: Int) {
        previewSize = width to height
    }

    fun forceFpsLimit(fps: Int) {
        maxFps = fps.coerceAtLeast(0)
    }
}
