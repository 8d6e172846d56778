// Stand-in for RootEncoder's FpsListener (com.pedro.library.util; not served by any registry):
// the callback the stream calls every second with the frames it really sent.
package com.pedro.library.util

class FpsListener {
    fun interface Callback {
        fun onFps(fps: Int)
    }
}
