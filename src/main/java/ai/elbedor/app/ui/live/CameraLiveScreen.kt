/*
 * Builds the screen for watching one camera's live stream. It finds the place and camera in the
 * session state and asks the session to load that place's cameras when none are held yet. It keeps
 * one LivePlayerController per camera id and live URL, starting and stopping it with the
 * lifecycle. While the player plays, the screen stays on and the session gets playback reports.
 * Below the video, a status overlay is drawn from the controller's status, or from a fallback when
 * there is no controller, followed by a details section whose dialog shows full names and an
 * archive link.
 */
package ai.elbedor.app.ui.live

import ai.elbedor.app.R
import ai.elbedor.app.ui.LocalAppConfig
import ai.elbedor.app.ui.components.AppHeader
import ai.elbedor.app.ui.components.GroupedSection
import ai.elbedor.app.ui.components.LabeledValue
import ai.elbedor.app.ui.components.PollCameraStatuses
import ai.elbedor.app.ui.components.labelRes
import ai.elbedor.app.ui.components.rememberLinkOpener
import ai.elbedor.app.ui.theme.ElbedorDimens
import ai.elbedor.app.ui.theme.ElbedorTheme
import ai.elbedor.shared.auth.AppSession
import ai.elbedor.shared.auth.availabilityOf
import ai.elbedor.shared.places.CameraAvailability
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.LifecycleStartEffect
import androidx.media3.ui.compose.ContentFrame
import androidx.media3.ui.compose.SURFACE_TYPE_TEXTURE_VIEW
import kotlinx.coroutines.launch

/**
 * A dedicated camera page: a Back header, a 16:9 live player, the camera
 * details and a grouped link to the camera's archive.
 *
 * Passive viewing is reported through [AppSession.reportPlayback] while the
 * local [LivePlayerController] created here is playing.
 */
@Composable
fun CameraLiveScreen(
    session: AppSession,
    placeId: Long,
    cameraId: Long,
    onBack: () -> Unit,
) {
    // Every lookup below comes from this collected state, so the screen recomposes whenever the
    // session state changes.
    val state by session.state.collectAsStateWithLifecycle()
    val config = LocalAppConfig.current
    val colors = ElbedorTheme.colors
    val context = LocalContext.current
    val resources = LocalResources.current
    val openLink = rememberLinkOpener()
    val scope = rememberCoroutineScope()

    // Both the place and the camera may be null while cameras are loading or if the ids are not
    // found. The UI then shows empty strings and UNKNOWN availability.
    val place = state.places.firstOrNull { it.id == placeId }
    // A null entry means this place's cameras were never fetched. The overlay fallback below uses
    // this to choose between Connecting and Unavailable.
    val placeCameras = state.cameras[placeId]
    val camera = placeCameras?.cameras?.firstOrNull { it.id == cameraId }

    // Load the place's cameras if the session does not have them yet.
    LaunchedEffect(placeId) {
        // The check uses the state seen when the effect launches. Because the effect is keyed only
        // on placeId, it runs once per place id, not on every state change.
        if (placeId !in state.cameras) session.reloadCameras(placeId)
    }
    PollCameraStatuses(session, placeId)

    // A new controller is built only when the camera id or its live URL changes, so edits to other
    // camera fields keep the current player. The result is null when there is no camera or it has
    // no live stream.
    val controller = remember(camera?.id, camera?.liveHlsUrl) {
        // The remember block runs once per key pair, so the buildPlayback lambda keeps this camera
        // instance until the id or URL changes.
        val target = camera
        if (target != null && target.hasLiveStream) {
            LivePlayerController(
                context = context,
                scope = scope,
                messages = LiveMessages(
                    unavailable = resources.getString(R.string.live_unavailable),
                    connectFailed = resources.getString(R.string.live_connect_failed),
                    stalled = resources.getString(R.string.live_stalled),
                ),
                buildPlayback = { forceRefresh -> session.livePlayback(target, forceRefresh) },
            )
        } else {
            null
        }
    }
    // The controller starts on ON_START and stops on ON_STOP or when the effect is disposed. When
    // the controller is replaced, the old effect is disposed first, so the old player stops before
    // the new one starts.
    LifecycleStartEffect(controller) {
        controller?.start()
        onStopOrDispose { controller?.stop() }
    }

    // Keep the screen on while the stream is playing.
    val keepAwake = controller?.status == LiveStatus.Playing
    val view = LocalView.current
    // Each change of keepAwake disposes the previous effect, which clears the flag, before the new
    // effect runs. So the flag is set only while the status equals Playing, and it is cleared
    // again when the screen leaves.
    DisposableEffect(keepAwake) {
        if (keepAwake) view.keepScreenOn = true
        onDispose { view.keepScreenOn = false }
    }

    // Passive viewing is reported only while the player is playing.
    val isPlaying = controller?.isPlaying == true
    // When isPlaying flips from false to true, disposal reports false and then the new effect
    // reports true. When it flips from true to false, two false reports are sent. Leaving the
    // screen or changing ids also reports false for the old ids.
    DisposableEffect(session, placeId, cameraId, isPlaying) {
        session.reportPlayback(placeId, cameraId, isPlaying)
        onDispose { session.reportPlayback(placeId, cameraId, false) }
    }

    // availabilityOf is an extension on the state, applied here through a bound reference.
    val availability = camera?.let(state::availabilityOf) ?: CameraAvailability.UNKNOWN

    Scaffold(
        topBar = { AppHeader(onBack = onBack) },
        containerColor = colors.groupedBackground,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(
                    top = ElbedorDimens.listTopMargin,
                    bottom = ElbedorDimens.listSectionSpacing,
                ),
            verticalArrangement = Arrangement.spacedBy(ElbedorDimens.listSectionSpacing),
        ) {
            // This box is a black 16:9 frame with rounded corners. The overlay is centred on top
            // of the video.
            Box(
                modifier = Modifier
                    .padding(horizontal = ElbedorDimens.listMargin)
                    .fillMaxWidth()
                    .aspectRatio(16f / 9f)
                    .clip(RoundedCornerShape(ElbedorDimens.listSectionCorner))
                    .background(Color.Black),
                contentAlignment = Alignment.Center,
            ) {
                // When there is no controller, the player passed here is null.
                ContentFrame(
                    player = controller?.player,
                    modifier = Modifier.fillMaxSize(),
                    // TextureView-backed surface
                    surfaceType = SURFACE_TYPE_TEXTURE_VIEW,
                    contentScale = ContentScale.Fit,
                )
                // With a controller, its status is used. Without one, if the cameras are loaded
                // and not loading (for example, the camera is missing or has no live stream), the
                // result is Unavailable with the session's error message or the default text. If
                // the entry is missing or still loading, it is Connecting.
                val current = controller?.status
                    ?: if (placeCameras != null && !placeCameras.isLoading) {
                        LiveStatus.Unavailable(
                            placeCameras.errorMessage
                                ?: stringResource(R.string.live_unavailable),
                        )
                    } else {
                        LiveStatus.Connecting
                    }
                PlayerOverlay(
                    status = current,
                    onRetry = { controller?.retry() ?: scope.launch { session.reloadCameras(placeId) } },
                )
            }

            // Keying on the ids gives the details a fresh composition group whenever the camera
            // changes, so an open name dialog is dropped even if the names match.
            key(placeId, cameraId) {
                CameraDetails(
                    cameraName = camera?.cameraName.orEmpty(),
                    placeTitle = place?.title.orEmpty(),
                    status = stringResource(availability.labelRes()),
                )
            }

            GroupedSection(
                footer = { Text(stringResource(R.string.live_archive_footer)) },
            ) {
                // The archive URL is built from the config when the row is clicked, not when it is
                // composed.
                row(onClick = { openLink(config.cameraArchiveUrl(placeId, cameraId)) }) {
                    Icon(
                        painter = painterResource(R.drawable.ic_history),
                        contentDescription = null,
                        modifier = Modifier.size(22.dp),
                        tint = colors.accent,
                    )
                    Text(stringResource(R.string.live_archive), color = colors.accent)
                }
            }
        }
    }
}

/** Camera / Place / Status rows; tapping a non-blank name shows it in full in a dialog. */
@Composable
internal fun CameraDetails(
    cameraName: String,
    placeTitle: String,
    status: String,
) {
    val colors = ElbedorTheme.colors
    // A null value means no dialog is shown. The value is reset whenever either name changes.
    var fullValue by remember(cameraName, placeTitle) { mutableStateOf<String?>(null) }
    GroupedSection {
        // A blank name gives a null onClick, so the row cannot be clicked. Otherwise, the click
        // sets fullValue to that name; for example, "Front" opens a dialog showing "Front".
        row(onClick = cameraName.takeIf { it.isNotBlank() }?.let { name -> { fullValue = name } }) {
            CameraNameValue(stringResource(R.string.live_camera), cameraName)
        }
        row(onClick = placeTitle.takeIf { it.isNotBlank() }?.let { title -> { fullValue = title } }) {
            CameraNameValue(stringResource(R.string.live_place), placeTitle)
        }
        // The status row never opens a dialog.
        row {
            LabeledValue(stringResource(R.string.live_status), status)
        }
    }
    // The dialog stays while fullValue is non-null. Dismissing it and pressing OK both clear the
    // value.
    fullValue?.let { value ->
        AlertDialog(
            onDismissRequest = { fullValue = null },
            confirmButton = {
                TextButton(onClick = { fullValue = null }) {
                    Text(stringResource(android.R.string.ok), color = colors.accent)
                }
            },
            text = {
                Text(
                    text = value,
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    style = ElbedorTheme.typography.body,
                )
            },
            containerColor = colors.secondaryGroupedBackground,
            textContentColor = colors.label,
        )
    }
}

/** Title over a value clipped to two lines. */
@Composable
private fun CameraNameValue(title: String, value: String) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(title)
        // Text longer than two lines ends in an ellipsis; the full value is shown in the dialog in
        // CameraDetails.
        Text(
            text = value,
            color = ElbedorTheme.colors.secondaryLabel,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
    }
}

/** Connecting / reconnecting status line and the terminal unavailable block. */
@Composable
private fun PlayerOverlay(status: LiveStatus, onRetry: () -> Unit) {
    // This 80% white is used for the secondary text and the icon over the black frame.
    val white = Color.White.copy(alpha = 0.8f)
    when (status) {
        LiveStatus.Connecting, is LiveStatus.Reconnecting -> {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
                Text(
                    text = stringResource(
                        if (status == LiveStatus.Connecting) R.string.live_connecting else R.string.live_reconnecting,
                    ),
                    color = white,
                    style = ElbedorTheme.typography.footnote,
                )
            }
        }
        is LiveStatus.Unavailable -> {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_videocam_off),
                    contentDescription = null,
                    modifier = Modifier.size(28.dp),
                    tint = white,
                )
                // The message comes either from the controller's LiveMessages strings or from the
                // screen's fallback Unavailable status.
                Text(
                    text = status.message,
                    color = white,
                    style = ElbedorTheme.typography.footnote,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(horizontal = 24.dp),
                )
                // Retry appears only in the unavailable state and calls the callback passed in by
                // the screen.
                Button(
                    onClick = onRetry,
                    shape = RoundedCornerShape(ElbedorDimens.fieldCorner),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.White.copy(alpha = 0.2f),
                        contentColor = Color.White,
                    ),
                ) { Text(stringResource(R.string.action_retry)) }
            }
        }
        // Nothing is drawn while playing, so the video is left unobstructed.
        LiveStatus.Playing -> Unit
    }
}

/**
 * This preview uses short values that fit on one line.
 */
@Preview(name = "Camera details — short names", showBackground = true)
@Composable
private fun CameraDetailsShortNamesPreview() {
    ElbedorTheme {
        CameraDetails(cameraName = "Front", placeTitle = "Home", status = "Online")
    }
}

/**
 * This preview uses long values to show the two-line clipping in CameraNameValue.
 */
@Preview(name = "Camera details — long names", showBackground = true)
@Composable
private fun CameraDetailsLongNamesPreview() {
    ElbedorTheme {
        CameraDetails(
            cameraName = "A very long camera name for the preview",
            placeTitle = "A very long place title for the preview",
            status = "Online",
        )
    }
}
