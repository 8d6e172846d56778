package ai.elbedor.app.phonecamera

import ai.elbedor.app.R
import ai.elbedor.shared.phonecamera.CameraPublisher
import ai.elbedor.shared.phonecamera.PublishCallbacks
import ai.elbedor.shared.phonecamera.PublishSession
import ai.elbedor.shared.phonecamera.PublisherUnavailableException
import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import android.util.Size
import android.view.SurfaceView
import androidx.core.content.ContextCompat
import com.pedro.common.ConnectChecker
import com.pedro.common.socket.base.SocketType
import com.pedro.encoder.input.sources.audio.MicrophoneSource
import com.pedro.encoder.input.sources.video.Camera2Source
import com.pedro.encoder.input.video.CameraCallbacks
import com.pedro.encoder.input.video.CameraHelper
import com.pedro.encoder.input.video.CameraOpenException
import com.pedro.library.rtmp.RtmpStream
import com.pedro.library.view.RenderErrorCallback
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * [CameraPublisher] backed by the RootEncoder library, streaming the camera
 * over RTMP(S).
 *
 * - plaintext rtmp:// is rejected before publishing unless [allowPlainRtmp];
 * - publish runs on Main;
 * - a new publish waits for the previous teardown's onDisconnect
 *   ([PublishAttempt.awaitTeardown]); if it does not arrive inside
 *   [PublishAttempt.TEARDOWN_TIMEOUT], the client is released and rebuilt;
 * - an unauthorized command ignored by the library is surfaced as
 *   [PublishEvent.AuthFailed];
 * - thermal control: [ThermalThrottle] halves bitrate and fps while degraded.
 */
class RootEncoderPublisher(
    context: Context,
    private val allowPlainRtmp: Boolean,
) : CameraPublisher {

    private val appContext = context.applicationContext

    /**
     * The RootEncoder client, created lazily and reused until [replaceStream]
     * swaps it for a fresh one.
     */
    private var activeStream: RtmpStream? = null

    /**
     * Every access goes through this getter, so the first use of `stream` anywhere (even a read
     * such as isStreaming) builds and caches a client.
     */
    private val stream: RtmpStream
        get() = activeStream ?: createStream().also { activeStream = it }

    private fun createStream(): RtmpStream {
        val clientEvents = ClientEvents()
        val videoSource = Camera2Source(appContext)
        videoSource.setCameraCallback(cameraCallbacks)
        // Set before the RtmpStream exists, so callbacks the new client fires while it is being
        // built already pass the identity check in ClientEvents.
        eventSink = clientEvents
        return RtmpStream(appContext, clientEvents, videoSource, microphone).apply {
            val client = getStreamClient()
            // No retries inside the library; a failed connection is reported.
            client.setReTries(0)
            client.setSocketType(SocketType.JAVA)
            // Keep TLS hostname verification on.
            client.setTlsHostVerification(true)
            // Commands the library does not handle itself; an Unauthorized one is
            // routed to AuthFailed.
            client.setIgnoredCommandCallback(clientEvents::onIgnoredCommand)
            // Report the measured frame rate.
            setFpsListener { fps -> clientEvents.emit(PublishEvent.Frames(fps)) }
            // Log render errors; the affected frame is dropped.
            getGlInterface().setRenderErrorCallback(
                object : RenderErrorCallback {
                    override fun onRenderError(e: RuntimeException) {
                        Log.w(LOG_TAG, "RootEncoder render error, frame dropped", e)
                    }
                },
            )
        }
    }

    private val cameraCallbacks =
        object : CameraCallbacks {
            override fun onCameraOpened() {
                previewUnavailable.value = false
            }

            override fun onCameraChanged(facing: CameraHelper.Facing) = Unit

            override fun onCameraDisconnected() {
                loseCamera("camera disconnected")
            }

            override fun onCameraError(error: String) {
                loseCamera("camera error: $error")
            }
        }
    /**
     * The callbacks above read this flow only when the camera reports, which happens after
     * construction, so declaring it later is fine.
     */
    private val previewUnavailable = MutableStateFlow(false)
    val isPreviewUnavailable: StateFlow<Boolean> = previewUnavailable.asStateFlow()

    /**
     * True while the camera binding is gone (disconnected / error). Paired with
     * [previewUnavailable], which the UI observes. The stale camera source is
     * stopped by [closeLostCamera] before it is used again.
     */
    @Volatile
    private var cameraLost = false

    /**
     * Callback sink of the live RtmpStream. Replaced when [replaceStream] swaps
     * in a fresh stream; events from a replaced stream are dropped by identity.
     */
    @Volatile
    private var eventSink: ClientEvents? = null
    /**
     * Shared by every client that createStream builds, so the mute state applied in publish covers
     * whichever client is live.
     */
    private val microphone = MicrophoneSource()
    private val orientationState = MutableStateFlow(BroadcastOrientation.DEFAULT)
    internal val orientation: StateFlow<BroadcastOrientation> = orientationState.asStateFlow()

    /** Orientation change requested during a publish attempt; applied once it ends. */
    private var pendingOrientation: BroadcastOrientation? = null

    /** The SurfaceView that currently hosts the preview; null when detached. */
    private var previewView: SurfaceView? = null

    /** Pixel size of the current preview layer, for resize detection. */
    private var previewLayerSize: Size? = null

    @Volatile
    private var attempt: PublishAttempt? = null

    /** Completed by onDisconnect (see [PublishAttempt.awaitTeardown]). */
    @Volatile
    private var teardown: CompletableDeferred<Unit>? = null

    /**
     * Parameters the encoder was last prepared with; null while unprepared.
     * Lets [attachPreview] re-prepare when the orientation changed meanwhile.
     */
    private var prepared: EncoderParams? = null

    private val thermal = ThermalThrottle(appContext)

    /**
     * Attach a previewing [SurfaceView], (re)starting the camera on it unless
     * the preview is already live and healthy on the same view.
     */
    fun attachPreview(view: SurfaceView) {
        // A lost camera or failed preview forces a rebuild, unless a stream is live.
        val needsRetry = (cameraLost || previewUnavailable.value) && !stream.isStreaming
        if (previewView === view && stream.isOnPreview && !needsRetry) return
        if (stream.isOnPreview) stream.stopPreview()
        // Drop a dead camera binding before rebuilding.
        if (cameraLost && !stream.isStreaming) closeLostCamera()
        previewView = view
        tryPreview {
            ensurePrepared(previewParams())
            startPreviewOn(view)
        }
    }

    /**
     * Re-attach the current preview view after the camera was lost or the
     * preview failed to start.
     */
    fun retryPreview() {
        val view = previewView ?: return
        if (cameraLost || previewUnavailable.value) attachPreview(view)
    }

    /**
     * The preview SurfaceView changed size in place: re-attach the GL preview to
     * its surface when the size differs from the current layer (restarting the
     * preview if that fails), then update the preview resolution.
     */
    fun resizePreview(
        view: SurfaceView,
        width: Int,
        height: Int,
    ) {
        // Only the bound view with a live preview is resized; other views and stopped previews are
        // ignored.
        if (previewView !== view || !stream.isOnPreview) return
        val size = Size(width, height)
        if (size != previewLayerSize) {
            try {
                stream.getGlInterface().attachPreview(view.holder.surface)
                previewLayerSize = size
            } catch (e: RuntimeException) {
                Log.w(LOG_TAG, "Preview layer not recreated on resize, restarting preview", e)
                tryPreview {
                    stream.stopPreview()
                    startPreviewOn(view)
                }
                return
            }
        }
        // Also reached when the size is unchanged, so the resolution is reapplied each time.
        stream.getGlInterface().setPreviewResolution(width, height)
    }

    /**
     * Stop the preview, but only if [view] is the live binding, so a newer
     * preview already attached to a different view is left alone.
     */
    fun detachPreview(view: SurfaceView) {
        if (previewView !== view) return
        previewView = null
        previewLayerSize = null
        if (stream.isOnPreview) stream.stopPreview()
    }

    internal fun setScreenOrientation(next: BroadcastOrientation) {
        // Resolution is fixed per stream: apply only after the current attempt has ended.
        if (attempt != null) {
            pendingOrientation = next
            return
        }
        pendingOrientation = null
        if (next == orientationState.value) return
        orientationState.value = next
        // Re-prepare only while a preview is live; otherwise [attachPreview]
        // picks up the new orientation later.
        if (previewView != null && stream.isOnPreview) {
            // Re-prepares with the prepared settings and only the new orientation; ensurePrepared
            // stops and restarts the preview around it.
            tryPreview { ensurePrepared(previewParams()) }
        }
    }

    /**
     * Run one publish attempt: url + permission checks, prepare, wait for the
     * previous teardown, start, and bridge [PublishEvent]s to [callbacks].
     */
    override suspend fun publish(
        session: PublishSession,
        audioEnabled: StateFlow<Boolean>,
        callbacks: PublishCallbacks,
    ) {
        // Already on Main, this runs in place without a redispatch; the plain fields (prepared,
        // previewView, pendingOrientation) are read and written here.
        withContext(Dispatchers.Main.immediate) {
            requireSecureUrl(session.url)
            requirePermissions()

            val currentAttempt = PublishAttempt()
            // Set before preparing so orientation changes from now on are queued, not applied
            // mid-attempt.
            attempt = currentAttempt
            // The orientation is taken once; later changes wait in pendingOrientation until the
            // attempt ends.
            val encoderParams = EncoderParams.of(session, orientationState.value)
            try {
                // Prepared before the wait, so if the teardown times out, replaceStream
                // re-prepares the fresh client with these same params.
                ensurePrepared(encoderParams)
                // Never start while the previous stop has not been confirmed.
                awaitTeardown(encoderParams)
                // After a replacement, cameraLost has already been cleared and the new client has
                // its own camera source.
                if (cameraLost) closeLostCamera()

                // Returns only when its children finish; the audio collector never ends by itself,
                // so it is cancelled below.
                coroutineScope {
                    val muteSync =
                        // Mirror the audio toggle onto the microphone while streaming.
                        launch {
                            audioEnabled.collect { enabled ->
                                if (enabled) microphone.unMute() else microphone.mute()
                            }
                        }
                    stream.startStream(session.url)
                    // A fresh connection starts at the full target.
                    restoreQuality(encoderParams)
                    thermal.start { degraded -> throttle(encoderParams, degraded) }
                    // Suspends until the attempt ends; a camera failure reported through it marks
                    // the camera lost.
                    currentAttempt.awaitEnd(callbacks, ::markCameraLost)
                    muteSync.cancel()
                }
            } finally {
                // Cleared first so the pending orientation applied below is used now instead of
                // queued again.
                attempt = null
                // Cleanup runs even when publish was cancelled, so the stream is always stopped
                // and the thermal watch always ends.
                withContext(NonCancellable) {
                    thermal.stop()
                    // A teardown is armed only when something was streaming; otherwise the next
                    // attempt starts without waiting.
                    if (stream.isStreaming) {
                        // The client and its preview go back to the full target rather than
                        // staying halved.
                        restoreQuality(encoderParams)
                        // Completed by onDisconnect; the next attempt waits for it.
                        teardown = CompletableDeferred()
                        // If the stop did not go through, force a re-prepare next time.
                        if (!stream.stopStream()) prepared = null
                    }
                }
                pendingOrientation?.let { setScreenOrientation(it) }
            }
        }
    }

    /**
     * Wait for the previous teardown's onDisconnect. If it does not arrive within
     * [PublishAttempt.TEARDOWN_TIMEOUT], replace the client with a fresh one.
     */
    private suspend fun awaitTeardown(params: EncoderParams) {
        val torn = PublishAttempt.awaitTeardown(teardown)
        // Cleared whether or not the disconnect arrived; a late onDisconnect after replacement is
        // dropped by identity anyway.
        teardown = null
        if (torn) return

        Log.w(
            LOG_TAG,
            "RTMP teardown not finished in ${PublishAttempt.TEARDOWN_TIMEOUT}, " +
                "replacing RootEncoder client",
        )
        replaceStream(params)
    }

    /**
     * Release the current RtmpStream and build a fresh one, restoring the preview
     * if it was live.
     */
    private fun replaceStream(params: EncoderParams) {
        // With no client there is nothing stuck; the next access builds a new one.
        val old = activeStream ?: return
        val bound =
            previewView?.takeIf {
                old.isOnPreview
            }
        eventSink = null // callbacks of the old client are ignored from now on
        activeStream = null
        prepared = null
        // The fresh client gets its own Camera2Source, so the old lost flag no longer applies.
        cameraLost = false

        try {
            old.release()
        } catch (
            @Suppress("TooGenericExceptionCaught")
            e: RuntimeException,
        ) {
            Log.w(LOG_TAG, "Releasing stuck RootEncoder client failed", e)
        }

        try {
            // prepared is null here, so this always prepares, and the getter builds the new
            // client.
            ensurePrepared(params) // prepare the new client
        } finally {
            // If preparing failed, prepared stays null and restartPreview prepares DEFAULT
            // settings in the current orientation to bring the preview back.
            bound?.let { restartPreview(it, EncoderParams.DEFAULT.copy(orientation = params.orientation)) }
        }
    }

    /**
     * Handle an unexpected camera disconnect/error: mark the camera lost and fail
     * the in-flight publish attempt, if any.
     */
    private fun loseCamera(reason: String) {
        markCameraLost()
        attempt?.fail(reason)
    }

    private fun markCameraLost() {
        cameraLost = true
        previewUnavailable.value = true
    }

    /** Clear the lost flag and stop the stale camera source. */
    private fun closeLostCamera() {
        cameraLost = false
        stream.videoSource.stop()
    }

    private fun requireSecureUrl(url: String) {
        if (!PublishAttempt.isPublishUrlAllowed(url, allowPlainRtmp)) {
            // Only the scheme is logged, never the rest of the URL; a URL without "://" logs an
            // empty scheme.
            Log.w(LOG_TAG, "Publish URL rejected, scheme: ${url.substringBefore("://", "")}")
            throw PublisherUnavailableException(appContext.getString(R.string.phone_camera_insecure_url))
        }
    }

    private fun requirePermissions() {
        val permissions = listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        if (permissions.any {
                ContextCompat.checkSelfPermission(appContext, it) != PackageManager.PERMISSION_GRANTED
            }
        ) {
            throw PublisherUnavailableException(appContext.getString(R.string.phone_camera_no_permission))
        }
    }

    /** Preview params keep the prepared settings but follow the current orientation. */
    private fun previewParams(): EncoderParams = (prepared ?: EncoderParams.DEFAULT).copy(orientation = orientationState.value)

    private fun ensurePrepared(params: EncoderParams) {
        // Data class equality: identical params skip the preview stop and re-prepare.
        if (prepared == params) return
        // Re-preparing needs the preview stopped; a live preview is restored
        // afterwards, with the previous params if preparing the new ones failed.
        val old = prepared ?: EncoderParams.DEFAULT.copy(orientation = params.orientation)
        val bound = previewView?.takeIf { stream.isOnPreview }
        if (bound != null) stream.stopPreview()
        // Stays null if prepare throws, which makes restartPreview fall back to the old params.
        prepared = null
        try {
            prepare(params)
            prepared = params
        } finally {
            if (bound != null) restartPreview(bound, old)
        }
    }

    private fun restartPreview(
        view: SurfaceView,
        old: EncoderParams,
    ) {
        tryPreview {
            // Prepares only when the preceding prepare failed; otherwise the preview restarts on
            // the new settings.
            if (prepared == null) {
                prepare(old)
                prepared = old
            }
            startPreviewOn(view)
        }
    }

    /**
     * Start preview on [view] and remember its layer size for [resizePreview].
     */
    private fun startPreviewOn(view: SurfaceView) {
        stream.startPreview(view)
        val frame = view.holder.surfaceFrame
        // Holds the surface size at start, so the first resizePreview to the same size only
        // updates the resolution.
        previewLayerSize = Size(frame.width(), frame.height())
    }

    /** Prepare video + audio; RootEncoder reports "not possible" via Boolean, not exceptions. */
    private fun prepare(params: EncoderParams) {
        // && short-circuits, so audio is not prepared when video preparation fails.
        val ready =
            try {
                stream.prepareVideo(
                    params.width,
                    params.height,
                    params.videoBitrate,
                    params.fps,
                    params.keyframeIntervalSeconds,
                    params.orientation.frameRotation,
                ) &&
                    stream.prepareAudio(
                        AUDIO_SAMPLE_RATE,
                        false,
                        params.audioBitrate,
                    )
            } catch (e: IllegalArgumentException) {
                throw PublisherUnavailableException(appContext.getString(R.string.phone_camera_unsupported), e)
            } catch (e: CameraOpenException) {
                throw PublisherUnavailableException(appContext.getString(R.string.phone_camera_unsupported), e)
            } catch (e: SecurityException) {
                throw PublisherUnavailableException(appContext.getString(R.string.phone_camera_no_permission), e)
            }
        if (!ready) {
            throw PublisherUnavailableException(appContext.getString(R.string.phone_camera_unsupported))
        }
        // Runs only after both prepares succeeded.
        stream.setOrientation(params.orientation.cameraOrientation)
    }

    /** Best-effort preview step; a failure flips [previewUnavailable] instead of crashing the host. */
    private fun tryPreview(step: () -> Unit) {
        try {
            step()
        } catch (e: PublisherUnavailableException) {
            onPreviewFailed(e)
        } catch (e: RuntimeException) {
            onPreviewFailed(e)
        }
    }

    private fun onPreviewFailed(e: Exception) {
        Log.w(LOG_TAG, "Camera preview failed to start", e)
        previewUnavailable.value = true
    }

    /** Restore the full target bitrate + fps. */
    private fun restoreQuality(params: EncoderParams) {
        stream.setVideoBitrateOnFly(params.videoBitrate)
        stream.getGlInterface().forceFpsLimit(params.fps)
    }

    /** Halve bitrate + fps on thermal pressure, restore otherwise (no-op off-stream). */
    private fun throttle(
        params: EncoderParams,
        degraded: Boolean,
    ) {
        if (!stream.isStreaming) return
        // Example: 2_000_000 bps becomes 1_000_000 bps while degraded.
        val bitrate = if (degraded) params.videoBitrate / 2 else params.videoBitrate
        stream.setVideoBitrateOnFly(bitrate)
        // Example: 25 fps becomes 12; 15 fps would give 7, which is raised to MIN_FPS = 10.
        val fps = if (degraded) (params.fps / 2).coerceAtLeast(MIN_FPS) else params.fps
        stream.getGlInterface().forceFpsLimit(fps)
    }

    /**
     * ConnectChecker of a client: forwards lifecycle and health events to the
     * current attempt and completes [teardown] on onDisconnect. Every callback is
     * guarded by identity with the live client: after [replaceStream], events of
     * the old listener are dropped.
     */
    private inner class ClientEvents : ConnectChecker {
        /**
         * Reference identity: only the listener created for the live client matches; after
         * replaceStream none match until a new one is built.
         */
        private fun isCurrent(): Boolean = eventSink === this

        fun emit(event: PublishEvent) {
            if (isCurrent()) attempt?.emit(event)
        }

        override fun onConnectionStarted(url: String) {
            if (isCurrent()) attempt?.onConnectionStarted()
        }

        override fun onConnectionSuccess() = emit(PublishEvent.Connected)

        override fun onConnectionFailed(reason: String) = emit(PublishEvent.Failed(reason))

        override fun onDisconnect() {
            if (!isCurrent()) return // listener of a replaced client
            // Completed before the event is emitted, so the next publish's teardown wait is
            // released even when no attempt is running.
            teardown?.complete(Unit)
            emit(PublishEvent.Disconnected)
        }

        override fun onAuthSuccess() = Unit

        override fun onAuthError() = emit(PublishEvent.AuthFailed)

        override fun onNewBitrate(bitrate: Long) = emit(PublishEvent.Bitrate(bitrate))

        /**
         * Commands the library ignores; only an unauthorized publish is reported,
         * as [PublishEvent.AuthFailed].
         */
        fun onIgnoredCommand(command: String) {
            if (PublishAttempt.isPublishUnauthorized(command)) emit(PublishEvent.AuthFailed)
        }
    }

    internal data class EncoderParams(
        val width: Int,
        val height: Int,
        val fps: Int,
        val keyframeIntervalSeconds: Int,
        val videoBitrate: Int,
        val audioBitrate: Int,
        val orientation: BroadcastOrientation,
    ) {
        companion object {
            /**
             * Used for previews before any publish has prepared the encoder, and as the fallback
             * when re-preparing fails.
             */
            val DEFAULT =
                EncoderParams(
                    width = 1280,
                    height = 720,
                    fps = 25,
                    keyframeIntervalSeconds = 2,
                    videoBitrate = 2_000_000,
                    audioBitrate = 64_000,
                    orientation = BroadcastOrientation.DEFAULT,
                )

            fun of(
                session: PublishSession,
                orientation: BroadcastOrientation,
            ) = EncoderParams(
                width = session.width,
                height = session.height,
                fps = session.fps,
                keyframeIntervalSeconds = session.keyframeIntervalSeconds,
                videoBitrate = session.maxBitrateKbps * 1_000,
                audioBitrate = session.audioBitrateKbps * 1_000,
                orientation = orientation,
            )
        }
    }

    private companion object {
        const val LOG_TAG = "ElbedorPublisher"
        const val AUDIO_SAMPLE_RATE = 44_100
        const val MIN_FPS = 10
    }
}
