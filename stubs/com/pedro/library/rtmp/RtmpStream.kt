// Stand-in for RootEncoder's RtmpStream (not served by any registry): a device camera + encoder +
// RTMP publisher. The camera and encoder are synthetic (no camera or MediaCodec under Robolectric);
// the RTMP(S) client is real (see RtmpSession) and reports through the app's ConnectChecker.
package com.pedro.library.rtmp

import android.content.Context
import android.view.SurfaceView
import com.pedro.common.ConnectChecker
import com.pedro.encoder.input.sources.audio.AudioSource
import com.pedro.encoder.input.sources.video.VideoSource
import com.pedro.library.util.FpsListener
import com.pedro.library.util.streamclient.RtmpStreamClient
import com.pedro.library.view.GlStreamInterface

class RtmpStream(
    private val context: Context,
    private val connectChecker: ConnectChecker,
    val videoSource: VideoSource,
    val audioSource: AudioSource,
) {
    private val streamClient = RtmpStreamClient()
    private val glInterface = GlStreamInterface()
    private val media = MediaSettings()

    @Volatile private var fpsCallback: FpsListener.Callback? = null
    @Volatile private var session: RtmpSession? = null
    @Volatile private var onPreview = false
    @Volatile private var videoPrepared = false
    private var previewView: SurfaceView? = null

    /** True from startStream until stopStream, or until the connection failed or was closed. */
    val isStreaming: Boolean
        get() = session?.isActive == true

    val isOnPreview: Boolean
        get() = onPreview

    fun getStreamClient(): RtmpStreamClient = streamClient

    fun getGlInterface(): GlStreamInterface = glInterface

    fun setFpsListener(callback: FpsListener.Callback?) {
        fpsCallback = callback
    }

    /** False for sizes, bitrates or rates that cannot be encoded. */
    fun prepareVideo(width: Int, height: Int, bitrate: Int, fps: Int = 30, iFrameInterval: Int = 2, rotation: Int = 0): Boolean {
        if (width <= 0 || height <= 0 || bitrate <= 0 || fps <= 0 || iFrameInterval < 0) return false
        if (rotation !in setOf(0, 90, 180, 270)) return false
        media.width = width
        media.height = height
        media.videoBitrate = bitrate
        media.fps = fps
        media.iFrameInterval = iFrameInterval
        media.rotation = rotation
        videoPrepared = true
        return true
    }

    fun prepareAudio(sampleRate: Int, isStereo: Boolean, bitrate: Int): Boolean {
        if (sampleRate <= 0 || bitrate <= 0) return false
        media.sampleRate = sampleRate
        media.stereo = isStereo
        media.audioBitrate = bitrate
        media.audioPrepared = true
        return true
    }

    fun setOrientation(orientation: Int) {
        media.orientation = orientation
    }

    fun setVideoBitrateOnFly(bitrate: Int) {
        if (bitrate > 0) media.videoBitrate = bitrate
    }

    fun startPreview(surfaceView: SurfaceView, autoHandle: Boolean = false) {
        check(videoPrepared) { "prepareVideo must succeed before startPreview" }
        previewView = surfaceView
        videoSource.start()
        onPreview = true
    }

    fun stopPreview() {
        onPreview = false
        previewView = null
        if (!isStreaming) videoSource.stop()
    }

    /** Connects on a background thread; every outcome is reported through the ConnectChecker. */
    fun startStream(endPoint: String) {
        check(videoPrepared) { "prepareVideo must succeed before startStream" }
        if (isStreaming) return
        videoSource.start()
        val next = RtmpSession(endPoint, connectChecker, streamClient, media, videoSource, audioSource, glInterface) { fpsCallback }
        session = next
        next.start()
    }

    /** Closes the connection; onDisconnect follows once the socket is closed. */
    fun stopStream(): Boolean {
        val current = session ?: return true
        session = null
        current.stop()
        if (!onPreview) videoSource.stop()
        return true
    }

    fun release() {
        stopStream()
        stopPreview()
        videoSource.stop()
        videoPrepared = false
        media.audioPrepared = false
    }
}
