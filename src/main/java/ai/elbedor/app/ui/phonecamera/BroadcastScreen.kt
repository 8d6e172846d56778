/*
 * Shows the phone-camera broadcast screen: a header with place and camera name, a live camera
 * preview, and controls that start or stop the stream and toggle audio. Starting goes through a
 * chain held by the starter: runtime permissions, then a cellular confirmation, then the actual
 * start, followed by a one-time battery prompt. Screen rotation is tracked through a display
 * listener and pushed to the publisher only while idle. While a broadcast is active, the activity
 * is locked to the stream's rotation and the screen kept on. The custom layout sizes the preview
 * from the frame's aspect ratio so header and controls stay reachable.
 */
package ai.elbedor.app.ui.phonecamera

import ai.elbedor.app.CameraModeRequest
import ai.elbedor.app.R
import ai.elbedor.app.ElbedorApplication
import ai.elbedor.app.phonecamera.BroadcastOrientation
import ai.elbedor.app.phonecamera.DefaultNetwork
import ai.elbedor.app.phonecamera.FrameRotation
import ai.elbedor.app.phonecamera.RootEncoderPublisher
import ai.elbedor.app.ui.components.LocalAppToast
import ai.elbedor.app.ui.components.PrimaryButton
import ai.elbedor.app.ui.components.isPermissionGranted
import ai.elbedor.app.ui.components.openAppSettings
import ai.elbedor.app.ui.theme.ElbedorDimens
import ai.elbedor.app.ui.theme.ElbedorTheme
import ai.elbedor.shared.auth.AppSession
import ai.elbedor.shared.phonecamera.BroadcastFailure
import ai.elbedor.shared.phonecamera.BroadcastState
import ai.elbedor.shared.phonecamera.PhoneCamera
import ai.elbedor.shared.phonecamera.PhoneCameraState
import android.Manifest
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.hardware.display.DisplayManager
import android.os.Build
import android.view.Display
import android.view.SurfaceView
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

@Composable
fun BroadcastScreen(
    session: AppSession,
    app: ElbedorApplication,
    camera: PhoneCamera,
    state: PhoneCameraState,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    val sessionState by session.state.collectAsStateWithLifecycle()
    // Read once so the network flow has a starting value before its first emission.
    val initialNetwork = remember { app.networkMonitor.current() }
    val network by app.networkMonitor.network
        .collectAsStateWithLifecycle(initialValue = initialNetwork)
    val landscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE

    val broadcast = state.broadcast
    val publisher = app.cameraPublisher
    // The session's place list wins over the camera state's; if neither has the camera's place,
    // the title is null and the header skips that line.
    val place = sessionState.places.firstOrNull { it.id == camera.placeId }?.title
        ?: state.places.firstOrNull { it.id == camera.placeId }?.title

    val dialogs = rememberBroadcastDialogState()
    val starter = rememberBroadcastStarter(session, app, dialogs)

    // Null until the view is attached to a display; the orientation helpers below skip null.
    val screenOrientation = rememberScreenOrientation()
    val frameOrientation by publisher.orientation.collectAsStateWithLifecycle()

    // Screen rotation reaches the publisher only while idle; once a broadcast starts, the last
    // pushed orientation stays fixed for the stream.
    FollowScreenOrientation(publisher, screenOrientation, broadcast.isActive)

    // The stream must not change orientation mid-broadcast.
    LockBroadcastOrientation(publisher, broadcast.isActive)

    ResumeOnRequest(session, app, starter)

    KeepScreenOn(enabled = broadcast.isActive)

    // Picks the 9:16 or 16:9 preview box; the publisher's frame orientation is passed in alongside
    // the screen's, and the combination is resolved by previewFrameRotation.
    val isPortrait = FrameRotation.isPortrait(
        BroadcastOrientation.previewFrameRotation(
            broadcast.isActive,
            screenOrientation,
            frameOrientation,
        ),
    )

    BroadcastLayout(
        landscape = landscape,
        isPortrait = isPortrait,
        header = { Header(place, camera.cameraName, broadcast) },
        preview = {
            CameraPreview(
                publisher = publisher,
                isPermitted = starter.hasPermissions,
                isLive = broadcast == BroadcastState.Live,
            )
        },
        controls = {
            Controls(
                state = state,
                phoneCamera = camera,
                network = network,
                onStart = starter.request,
                onStop = session.phoneCamera::stop,
                onAudio = { enabled ->
                    scope.launch { session.phoneCamera.setAudioEnabled(enabled) }
                },
            )
        },
        modifier = modifier,
    )

    // Confirming the cellular dialog calls start directly, skipping the permission and network
    // checks already passed.
    BroadcastDialogs(dialogs, starter.start)
}

/**
 * Builds the dialog flags, kept by rememberSaveable so an open dialog survives rotation and
 * activity recreation.
 */
@Composable
private fun rememberBroadcastDialogState(): BroadcastDialogState {
    val permission = rememberSaveable { mutableStateOf(false) }
    val battery = rememberSaveable { mutableStateOf(false) }
    val cellular = rememberSaveable { mutableStateOf(false) }
    // Keyed on the three state holders so the wrapper always writes through to the same saved
    // states.
    return remember(permission, battery, cellular) {
        BroadcastDialogState(permission, cellular, battery)
    }
}

/**
 * Builds the start chain: request checks permissions, permissions lead to checkNetwork, and
 * checkNetwork leads to start or the cellular dialog. hasPermissions is plain remembered state,
 * refreshed on resume and after each permission result, and the preview reads it to decide whether
 * to create the camera view.
 */
@Composable
private fun rememberBroadcastStarter(
    session: AppSession,
    app: ElbedorApplication,
    dialogs: BroadcastDialogState,
): BroadcastStarter {
    val context = LocalContext.current
    val prefs = app.phoneCameraPrefs
    val hasPermissions = remember { mutableStateOf(context.hasBroadcastPermissions()) }

    // Permissions may have been granted in the system settings while away.
    LifecycleResumeEffect(Unit) {
        hasPermissions.value = context.hasBroadcastPermissions()
        onPauseOrDispose {}
    }

    // Starts the broadcast, then shows the battery dialog at most once per install. The flag is
    // saved before the dialog opens, so dismissing it never brings it back. It is also skipped
    // when battery use is already unrestricted.
    val start: () -> Unit = {
        session.phoneCamera.start(app.cameraPublisher)
        if (!prefs.batteryPromptShown && !BatterySettings.isUnrestricted(context)) {
            prefs.batteryPromptShown = true
            dialogs.isBatteryShown = true
        }
    }
    // Cellular networks need the user's agreement before the broadcast starts.
    val checkNetwork: () -> Unit = {
        val current = app.networkMonitor.current()
        if (current != null && current.isCellular) {
            dialogs.isCellularShown = true
        } else {
            start()
        }
    }

    // Notification denial never blocks starting, because hasBroadcastPermissions checks only
    // camera and microphone.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { results ->
        if (NOTIFICATIONS_PERMISSION in results) {
            prefs.notificationsAsked = true
        }
        hasPermissions.value = context.hasBroadcastPermissions()
        // A denied camera or microphone permission opens the dialog that leads to app settings
        // instead of starting.
        if (hasPermissions.value) checkNetwork() else dialogs.isPermissionShown = true
    }
    // When nothing is missing, the system prompt is skipped entirely.
    val request: () -> Unit = {
        val missing = context.missingPermissions(!prefs.notificationsAsked)
        if (missing.isEmpty()) checkNetwork() else launcher.launch(missing)
    }

    return BroadcastStarter(hasPermissions, start, request)
}

/**
 * Consumes a RESUME request from the application and restarts the broadcast once the screen
 * orientation has settled.
 */
@Composable
private fun ResumeOnRequest(
    session: AppSession,
    app: ElbedorApplication,
    starter: BroadcastStarter,
) {
    val context = LocalContext.current
    // Null means no request is pending.
    val request by app.cameraModeRequest.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()

    LaunchedEffect(request) {
        if (request != CameraModeRequest.RESUME) return@LaunchedEffect
        // compareAndSet clears the request only if it is still RESUME, so one request restarts the
        // stream at most once even if several collectors see it.
        if (!app.cameraModeRequest.compareAndSet(CameraModeRequest.RESUME, null)) return@LaunchedEffect
        if (!shouldResumeBroadcast(session.phoneCamera.state.value)) return@LaunchedEffect
        // The restart is launched in the outer scope because clearing the request changes the
        // effect key, which cancels this LaunchedEffect's own coroutine.
        scope.launch {
            // Let the screen orientation settle before the stream is restarted.
            app.cameraPublisher.orientation.awaitSettled(RESUME_ORIENTATION_SETTLE_MS)
            // Permissions may have been revoked meanwhile; in that case the normal request path
            // prompts for them and runs the network check.
            if (context.hasBroadcastPermissions()) {
                session.phoneCamera.start(app.cameraPublisher)
            } else {
                starter.request()
            }
        }
    }
}

/** Suspends until the value has not changed for [settleMillis]. */
internal suspend fun StateFlow<BroadcastOrientation>.awaitSettled(settleMillis: Long) {
    // Each round records the current value and waits up to settleMillis for a different one. A
    // change starts a new round; a timeout ends the loop. With 1000 ms and one change at 300 ms,
    // it returns after about 1300 ms.
    while (true) {
        val seen = value
        withTimeoutOrNull(settleMillis) { first { it != seen } } ?: break
    }
}

@Composable
private fun FollowScreenOrientation(
    publisher: RootEncoderPublisher,
    orientation: BroadcastOrientation?,
    isBroadcastActive: Boolean,
) {
    // Re-runs whenever rotation or broadcast activity changes, so the latest rotation is pushed as
    // soon as a broadcast ends.
    LaunchedEffect(orientation, isBroadcastActive) {
        if (orientation != null && !isBroadcastActive) {
            publisher.setScreenOrientation(orientation)
        }
    }
}

/**
 * Tracks the rotation of the display that hosts this view and recomposes callers when it changes.
 */
@Composable
private fun rememberScreenOrientation(): BroadcastOrientation? {
    val view = LocalView.current
    var orientation by remember(view) { mutableStateOf(view.display?.broadcastOrientation()) }
    DisposableEffect(view) {
        val displayManager = ContextCompat.getSystemService(view.context, DisplayManager::class.java)
        val listener = object : DisplayManager.DisplayListener {
            override fun onDisplayAdded(displayId: Int) = Unit

            override fun onDisplayRemoved(displayId: Int) = Unit

            // Changes on other displays are ignored, as are changes while the view has no display.
            override fun onDisplayChanged(displayId: Int) {
                val display = view.display ?: return
                if (display.displayId == displayId) {
                    orientation = display.broadcastOrientation()
                }
            }
        }
        // A null handler delivers callbacks on the calling thread's looper, here the main thread,
        // so writing Compose state is allowed.
        displayManager?.registerDisplayListener(listener, null)
        // Re-read after registering so a rotation between composition and registration is not
        // missed.
        view.display?.let { orientation = it.broadcastOrientation() }
        onDispose { displayManager?.unregisterDisplayListener(listener) }
    }
    return orientation
}

/**
 * The second argument is true when the display mode is at least as tall as it is wide.
 */
internal fun Display.broadcastOrientation(): BroadcastOrientation =
    BroadcastOrientation.of(rotation, mode.physicalHeight >= mode.physicalWidth)

/**
 * Locks the activity to the stream's rotation while broadcasting and restores the activity's own
 * setting when the screen leaves.
 */
@Composable
private fun LockBroadcastOrientation(publisher: RootEncoderPublisher, isBroadcastActive: Boolean) {
    val activity = LocalActivity.current ?: return
    // Declared before the locking effect so the activity's setting is captured before anything
    // overwrites it; keyed on the activity alone, so it restores only when the screen leaves.
    DisposableEffect(activity) {
        val original = activity.requestedOrientation
        onDispose { activity.requestedOrientation = original }
    }
    DisposableEffect(activity, isBroadcastActive) {
        // The lock uses the publisher's current frame rotation, which FollowScreenOrientation
        // stopped updating once the broadcast became active.
        activity.requestedOrientation = if (isBroadcastActive) {
            FrameRotation.screenOrientation(publisher.orientation.value.frameRotation)
        } else {
            // When idle, the sensor decides the rotation so the screen can follow the device
            // again.
            ActivityInfo.SCREEN_ORIENTATION_SENSOR
        }
        onDispose {}
    }
}

/**
 * Lays out header, preview and controls inside a vertical scroll. Landscape puts the preview on
 * the left and a fixed-width column on the right; portrait stacks them with the preview centred.
 */
@Composable
private fun BroadcastLayout(
    landscape: Boolean,
    isPortrait: Boolean,
    header: @Composable () -> Unit,
    preview: @Composable () -> Unit,
    controls: @Composable () -> Unit,
    modifier: Modifier = Modifier,
) {
    val scroll = rememberScrollState()
    // Preview height = width * aspectHeight / aspectWidth.
    val aspectHeight = if (isPortrait) 16 else 9
    val aspectWidth = if (isPortrait) 9 else 16
    BoxWithConstraints(modifier = modifier) {
        // Taken outside the scroll, since inside it the maximum height is unbounded.
        val maxHeightPx = constraints.maxHeight
        Layout(
            contents = listOf(header, preview, controls),
            modifier = Modifier
                .verticalScroll(scroll)
                .padding(ElbedorDimens.listMargin),
        ) { (headerMeasurables, previewMeasurables, controlsMeasurables), layoutConstraints ->
            val width = layoutConstraints.maxWidth
            val gap = SECTION_GAP.roundToPx()
            // The scroll container leaves the height unbounded, so the box's height is the visible area.
            val visibleHeight = (maxHeightPx - ElbedorDimens.listMargin.roundToPx() * 2).coerceAtLeast(0)
            // For example, width 2000 px, controls 900 px, gap 36 px give a 1064 px preview area.
            // Then 1064 × 9 / 16 = 598 px high if that fits the visible height, and 598 × 16 / 9 =
            // 1063 px wide after integer truncation.
            if (landscape) {
                // The side column never exceeds the layout width, and the preview area is clamped
                // at zero on very narrow layouts.
                val controlsWidth = min(CONTROLS_WIDTH.roundToPx(), width)
                val previewAreaWidth = (width - controlsWidth - gap).coerceAtLeast(0)
                val previewHeight = min(previewAreaWidth * aspectHeight / aspectWidth, visibleHeight)
                val previewWidth = previewHeight * aspectWidth / aspectHeight
                val previewPlaceables = previewMeasurables.map {
                    it.measure(Constraints.fixed(previewWidth, previewHeight))
                }
                // Header and controls get only a maximum width, so they keep their natural
                // heights.
                val sideConstraints = Constraints(maxWidth = controlsWidth)
                val headerPlaceables = headerMeasurables.map { it.measure(sideConstraints) }
                val controlsPlaceables = controlsMeasurables.map { it.measure(sideConstraints) }
                val headerHeight = headerPlaceables.sumOf { it.height }
                val controlsHeight = controlsPlaceables.sumOf { it.height }
                val sideX = width - controlsWidth
                // The height covers whichever is taller, the preview or the side column, so the
                // scroll reaches both.
                layout(width, max(previewHeight, headerHeight + gap + controlsHeight)) {
                    previewPlaceables.forEach { it.placeRelative(0, 0) }
                    headerPlaceables.forEach { it.placeRelative(sideX, 0) }
                    controlsPlaceables.forEach { it.placeRelative(sideX, headerHeight + gap) }
                }
            } else {
                val childConstraints = Constraints(maxWidth = width)
                val headerPlaceables = headerMeasurables.map { it.measure(childConstraints) }
                val controlsPlaceables = controlsMeasurables.map { it.measure(childConstraints) }
                val headerHeight = headerPlaceables.sumOf { it.height }
                val controlsHeight = controlsPlaceables.sumOf { it.height }
                // A landscape frame simply fills the width: 1000 px wide gives 1000 × 9 / 16 = 562
                // px high, and it ignores the visible height.
                val naturalHeight = width * aspectHeight / aspectWidth
                // A portrait frame shrinks so header and controls stay visible, down to a minimum.
                val previewHeight = if (isPortrait) {
                    // For example, visible height 2000, header 150, controls 500 and two 36 px
                    // gaps leave 1278. With width 1000 the natural height is 1777, so the preview
                    // becomes 1278 high and 1278 × 9 / 16 = 718 wide, placed at x = 141.
                    val remaining = visibleHeight - headerHeight - controlsHeight - gap * 2
                    // The minimum can push content below the visible area; the scroll then reaches
                    // it.
                    min(naturalHeight, max(remaining, MIN_PORTRAIT_PREVIEW_HEIGHT.roundToPx()))
                } else {
                    naturalHeight
                }
                val previewWidth = if (isPortrait) previewHeight * aspectWidth / aspectHeight else width
                val previewPlaceables = previewMeasurables.map {
                    it.measure(Constraints.fixed(previewWidth, previewHeight))
                }
                val previewY = headerHeight + gap
                val controlsY = previewY + previewHeight + gap
                layout(width, controlsY + controlsHeight) {
                    headerPlaceables.forEach { it.placeRelative(0, 0) }
                    previewPlaceables.forEach { it.placeRelative((width - previewWidth) / 2, previewY) }
                    controlsPlaceables.forEach { it.placeRelative(0, controlsY) }
                }
            }
        }
    }
}

@Composable
private fun Header(place: String?, cameraName: String, broadcast: BroadcastState) {
    val colors = ElbedorTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        place?.let {
            Text(
                text = it,
                style = ElbedorTheme.typography.footnote,
                color = colors.secondaryLabel,
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = cameraName,
                style = ElbedorTheme.typography.title3.copy(fontWeight = FontWeight.SemiBold),
                color = colors.label,
                maxLines = 2,
                modifier = Modifier.weight(1f),
            )
            BroadcastStatusBadge(broadcast)
        }
    }
}

/**
 * Hosts the camera surface on a black rounded box, with an icon overlay when the camera is not
 * permitted or the preview is unavailable, and a live badge during Live.
 */
@Composable
private fun CameraPreview(
    publisher: RootEncoderPublisher,
    isPermitted: Boolean,
    isLive: Boolean,
    modifier: Modifier = Modifier,
) {
    val colors = ElbedorTheme.colors
    val previewUnavailable by publisher.isPreviewUnavailable.collectAsStateWithLifecycle()
    // Each resume asks the publisher to retry the preview, so returning from settings or another
    // app gets another attempt.
    LifecycleResumeEffect(publisher) {
        publisher.retryPreview()
        onPauseOrDispose {}
    }
    // The unavailable message is shown only with permissions granted; without them the bare icon
    // is shown.
    val showUnavailable = isPermitted && previewUnavailable
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(ElbedorDimens.thumbnailCorner))
            .background(Color.Black),
        contentAlignment = Alignment.Center,
    ) {
        // The camera view is only created once the permissions are granted.
        if (isPermitted) {
            // The factory runs once per view, so the surface callback is registered once and the
            // publisher follows the surface's own create and destroy events.
            AndroidView(
                factory = { context ->
                    SurfaceView(context).also { view ->
                        view.holder.addCallback(PreviewSurfaceCallback(publisher, view))
                    }
                },
                modifier = Modifier.fillMaxSize(),
            )
        }
        // The overlay is drawn after the surface, so it sits on top of any stale frame when the
        // preview is unavailable.
        if (!isPermitted || showUnavailable) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_videocam_off),
                    contentDescription = null,
                    tint = colors.tertiaryLabel,
                    modifier = Modifier.size(32.dp),
                )
                if (showUnavailable) {
                    Text(
                        text = stringResource(R.string.camera_mode_preview_unavailable),
                        style = ElbedorTheme.typography.footnote,
                        color = Color.White,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
        // Drawn last so it stays above both the surface and the overlay.
        if (isLive) LiveBadge(Modifier.align(Alignment.TopEnd).padding(12.dp))
    }
}

@Composable
private fun Controls(
    state: PhoneCameraState,
    phoneCamera: PhoneCamera,
    network: DefaultNetwork?,
    onStart: () -> Unit,
    onStop: () -> Unit,
    onAudio: (Boolean) -> Unit,
) {
    val colors = ElbedorTheme.colors
    val broadcast = state.broadcast
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The problem line is computed first so it sits above the banner, bitrate and buttons.
        val problem = problemText(broadcast, phoneCamera, network)
        if (problem != null) {
            Text(
                text = problem,
                style = ElbedorTheme.typography.footnote,
                color = colors.red,
            )
        }
        // The banner appears only while a broadcast is active on cellular; before starting, the
        // dialog covers that case.
        if (broadcast.isActive && network?.isCellular == true) CellularBanner()
        val bitrate = state.bitrateKbps
        // Bitrate is shown only while Live with a known value; toInt drops the fraction.
        if (broadcast == BroadcastState.Live && bitrate != null) {
            Text(
                text = stringResource(R.string.camera_mode_bitrate, bitrate.toInt()),
                style = ElbedorTheme.typography.footnote,
                color = colors.secondaryLabel,
            )
        }
        // Stop stays enabled throughout an active broadcast; Start depends on canBroadcast, which
        // problemText also explains.
        if (broadcast.isActive) {
            PrimaryButton(
                text = stringResource(R.string.camera_mode_stop),
                enabled = true,
                onClick = onStop,
                destructive = true,
            )
        } else {
            PrimaryButton(
                text = stringResource(R.string.camera_mode_start),
                enabled = phoneCamera.canBroadcast,
                onClick = onStart,
            )
        }
        AudioRow(enabled = state.audioEnabled, onChange = onAudio)
    }
}

@Composable
private fun AudioRow(enabled: Boolean, onChange: (Boolean) -> Unit) {
    val colors = ElbedorTheme.colors
    // The whole row is the toggle target and is announced as a switch.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .minimumInteractiveComponentSize()
            .toggleable(value = enabled, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(R.string.camera_mode_audio),
            color = colors.label,
            modifier = Modifier.weight(1f),
        )
        // A null onCheckedChange leaves clicks to the row, so there is a single touch target and
        // no duplicate toggle.
        Switch(
            checked = enabled,
            onCheckedChange = null,
            colors = SwitchDefaults.colors(checkedTrackColor = colors.green),
        )
    }
}

/**
 * Picks the red status line: the branch order puts failures first, then reconnect state, then the
 * camera's permission to broadcast; null hides the line.
 */
@Composable
private fun problemText(
    state: BroadcastState,
    phoneCamera: PhoneCamera,
    network: DefaultNetwork?,
): String? = when {
    // FORBIDDEN gets the localized text; any other failure shows the state's own message as is.
    state is BroadcastState.Failed -> when (state.reason) {
        BroadcastFailure.FORBIDDEN -> stringResource(R.string.camera_mode_forbidden)
        else -> state.message
    }

    // A network error, or no validated network, is shown as offline instead of the raw message.
    state is BroadcastState.Reconnecting ->
        if (state.isNetworkError || network?.isValidated != true) {
            stringResource(R.string.camera_mode_offline)
        } else {
            state.message
        }

    // Reached only when the broadcast is neither failed nor reconnecting.
    !phoneCamera.canBroadcast -> stringResource(R.string.camera_mode_forbidden)
    else -> null
}

@Composable
private fun CellularBanner() {
    val colors = ElbedorTheme.colors
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.orange.copy(alpha = 0.15f), RoundedCornerShape(ElbedorDimens.fieldCorner))
            .padding(12.dp),
    ) {
        Icon(
            painter = painterResource(R.drawable.ic_warning),
            contentDescription = null,
            tint = colors.orange,
            modifier = Modifier.size(20.dp),
        )
        Text(
            text = stringResource(R.string.camera_mode_cellular_banner),
            style = ElbedorTheme.typography.footnote,
            color = colors.label,
        )
    }
}

/**
 * Renders whichever of the three confirmation dialogs is flagged. Each flag is cleared before its
 * action runs, so a failing action does not leave the dialog stuck open.
 */
@Composable
private fun BroadcastDialogs(
    dialogs: BroadcastDialogState,
    onContinueOnCellular: () -> Unit,
) {
    val context = LocalContext.current
    val toast = LocalAppToast.current
    // Resolved during composition because the click handlers below cannot call stringResource.
    val settingsFailed = stringResource(R.string.camera_mode_settings_failed)
    if (dialogs.isPermissionShown) {
        BroadcastDialog(
            title = stringResource(R.string.camera_mode_permission_title),
            text = stringResource(R.string.camera_mode_permission_text),
            confirm = stringResource(R.string.camera_mode_open_settings),
            onConfirm = {
                dialogs.isPermissionShown = false
                if (!context.openAppSettings()) toast.show(settingsFailed, isError = true)
            },
            onDismiss = { dialogs.isPermissionShown = false },
        )
    }
    if (dialogs.isBatteryShown) {
        BroadcastDialog(
            title = stringResource(R.string.camera_mode_battery_title),
            text = if (BatterySettings.isColorOs()) {
                stringResource(R.string.camera_mode_battery_text_coloros)
            } else {
                stringResource(R.string.camera_mode_battery_text)
            },
            confirm = stringResource(R.string.camera_mode_battery_allow),
            onConfirm = {
                dialogs.isBatteryShown = false
                if (!BatterySettings.open(context)) toast.show(settingsFailed, isError = true)
            },
            onDismiss = { dialogs.isBatteryShown = false },
            dismiss = stringResource(R.string.camera_mode_battery_later),
        )
    }
    if (dialogs.isCellularShown) {
        BroadcastDialog(
            title = stringResource(R.string.camera_mode_cellular_title),
            text = stringResource(R.string.camera_mode_cellular_text),
            confirm = stringResource(R.string.camera_mode_cellular_continue),
            onConfirm = {
                dialogs.isCellularShown = false
                onContinueOnCellular()
            },
            onDismiss = { dialogs.isCellularShown = false },
        )
    }
}

/**
 * Shared look for the confirmation dialogs. Tapping outside and the dismiss button both run
 * onDismiss, and the dismiss label defaults to cancel.
 */
@Composable
private fun BroadcastDialog(
    title: String,
    text: String,
    confirm: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    dismiss: String = stringResource(R.string.action_cancel),
) {
    val colors = ElbedorTheme.colors
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirm, color = colors.accent) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(dismiss, color = colors.accent) } },
        title = { Text(title, style = ElbedorTheme.typography.headline) },
        text = { Text(text, style = ElbedorTheme.typography.subheadline) },
        containerColor = colors.secondaryGroupedBackground,
        titleContentColor = colors.label,
        textContentColor = colors.label,
    )
}

/**
 * When enabled changes, the old effect's dispose clears the flag before the new effect sets it
 * again, and leaving composition always clears it.
 */
@Composable
private fun KeepScreenOn(enabled: Boolean) {
    val view = LocalView.current
    DisposableEffect(view, enabled) {
        view.keepScreenOn = enabled
        onDispose { view.keepScreenOn = false }
    }
}

/**
 * Only camera and microphone count; notifications are optional.
 */
internal fun Context.hasBroadcastPermissions(): Boolean =
    BROADCAST_PERMISSIONS.all { isPermissionGranted(it) }

/**
 * The missing required permissions, plus `POST_NOTIFICATIONS` on Android 13+
 * when [askNotifications] is set and it is not granted yet.
 */
private fun Context.missingPermissions(askNotifications: Boolean): Array<String> =
    buildList {
        addAll(BROADCAST_PERMISSIONS.filter { !isPermissionGranted(it) })
        // POST_NOTIFICATIONS exists as a runtime permission only from Android 13.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            askNotifications &&
            !isPermissionGranted(NOTIFICATIONS_PERMISSION)
        ) {
            add(NOTIFICATIONS_PERMISSION)
        }
    }.toTypedArray()

private const val NOTIFICATIONS_PERMISSION = Manifest.permission.POST_NOTIFICATIONS

/**
 * How long the publisher's orientation must stay unchanged before a resumed broadcast starts.
 */
internal const val RESUME_ORIENTATION_SETTLE_MS = 1000L

private val BROADCAST_PERMISSIONS = listOf(
    Manifest.permission.CAMERA,
    Manifest.permission.RECORD_AUDIO,
)

/**
 * Width of the landscape side column, capped at the layout width.
 */
internal val CONTROLS_WIDTH = 300.dp

internal val SECTION_GAP = 12.dp

/**
 * Lower bound for the shrunk portrait preview.
 */
internal val MIN_PORTRAIT_PREVIEW_HEIGHT = 240.dp
