/*
 * Renders the Phone Camera tab by collecting `session.phoneCamera.state` and showing one body per
 * `deviceCamera` variant. A linked camera gets the full-height `BroadcastScreen`. Unknown shows a
 * loading or error row with retry, another account shows a fixed message, and None shows the
 * creation form. `CreateSection` stacks an optional deleted-camera notice, the `PlacesSection`
 * picker, a name field and a create button. The screen changes `phoneCamera` only through
 * `refresh()` and `createCamera()`, and otherwise just draws whatever state the flow emits.
 */
package ai.elbedor.app.ui.phonecamera

import ai.elbedor.app.R
import ai.elbedor.app.ElbedorApplication
import ai.elbedor.app.ui.components.AppHeader
import ai.elbedor.app.ui.components.GroupedSection
import ai.elbedor.app.ui.components.PrimaryButton
import ai.elbedor.app.ui.components.errorRow
import ai.elbedor.app.ui.components.loadingRow
import ai.elbedor.app.ui.theme.ElbedorDimens
import ai.elbedor.app.ui.theme.ElbedorTheme
import ai.elbedor.shared.api.userFacingMessage
import ai.elbedor.shared.auth.AppSession
import ai.elbedor.shared.phonecamera.BroadcastFailure
import ai.elbedor.shared.phonecamera.BroadcastState
import ai.elbedor.shared.phonecamera.DeviceCamera
import ai.elbedor.shared.phonecamera.PhoneCameraPlace
import ai.elbedor.shared.phonecamera.PhoneCameraState

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.input.TextFieldDecorator
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import kotlinx.coroutines.launch

import kotlin.coroutines.cancellation.CancellationException

/**
 * "Phone Camera" tab. The screen shows exactly one variant,
 * keyed off `phoneCamera.state.deviceCamera`.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CameraModeScreen(session: AppSession) {
    // Assumes the application class is ElbedorApplication. Any other class throws
    // ClassCastException here.
    val app = LocalContext.current.applicationContext as ElbedorApplication
    // Collection pauses while the lifecycle is below STARTED, and each emission recomposes the
    // screen with the latest value.
    val state by session.phoneCamera.state.collectAsStateWithLifecycle()
    val colors = ElbedorTheme.colors
    val scope = rememberCoroutineScope()
    // Retry runs `refresh()` in the composition's coroutine scope, so leaving the screen cancels
    // an in-flight refresh.
    val onRetry: () -> Unit = { scope.launch { session.phoneCamera.refresh() } }
    Scaffold(
        topBar = { AppHeader(onBack = null) },
        containerColor = colors.groupedBackground,
    ) { padding ->
        when (val device = state.deviceCamera) {
            // Streaming is the only full-height state; give it the whole screen
            // (the scroll container below is grouped-surface sized).
            is DeviceCamera.Linked -> BroadcastScreen(
                session, app, device.camera, state,
                Modifier.fillMaxSize().padding(padding),
            )
            else -> Column(
                modifier = Modifier.fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
                    .padding(top = ElbedorDimens.listTopMargin, bottom = ElbedorDimens.listSectionSpacing),
                verticalArrangement = Arrangement.spacedBy(ElbedorDimens.listSectionSpacing),
                horizontalAlignment = Alignment.Start,
            ) {
                // `device` is already smart-cast here. The Linked branch is handled by the outer
                // `when` and exists only to keep this one exhaustive.
                when (device) {
                    DeviceCamera.Unknown -> UnknownSection(state, onRetry)
                    DeviceCamera.OtherAccount ->
                        MessageSection(stringResource(R.string.camera_mode_other_account))
                    DeviceCamera.None -> CreateSection(session, state)
                    is DeviceCamera.Linked -> { /* rendered above */ }
                }
            }
        }
    }
}

@Composable
private fun UnknownSection(state: PhoneCameraState, onRetry: () -> Unit) {
    // Copied to a local so the null check below can smart-cast it; a property of another module's
    // class can't be smart-cast.
    val errorMessage = state.errorMessage
    GroupedSection {
        // An error takes precedence over the spinner. Only a null `errorMessage` shows the loading
        // row.
        if (errorMessage != null) errorRow(
            message = errorMessage,
            onRetry = onRetry,
        ) else loadingRow(R.string.camera_mode_loading)
    }
}

@Composable
private fun MessageSection(text: String) {
    GroupedSection {
        row { Text(text = text, color = ElbedorTheme.colors.secondaryLabel) }
    }
}

/** Deleted-camera notice + inline camera creation. */
@Composable
private fun CreateSection(session: AppSession, state: PhoneCameraState) {
    val colors = ElbedorTheme.colors
    val scope = rememberCoroutineScope()
    // The creation form, preceded by a notice naming the deleted camera.
    (state.broadcast as? BroadcastState.Failed)
        ?.takeIf { it.reason == BroadcastFailure.CAMERA_DELETED }
        ?.let { MessageSection(stringResource(R.string.camera_mode_deleted, it.cameraName)) }

    // With no places there is nothing to attach a camera to. Returning early also keeps `first()`
    // below from throwing on an empty list.
    if (state.places.isEmpty()) {
        MessageSection(stringResource(R.string.camera_mode_no_places))
        return
    }

    // Only the place id is kept, so it survives configuration changes. Null means the user hasn't
    // picked one yet.
    var selectedPlaceId by rememberSaveable { mutableStateOf<Long?>(null) }
    // Falls back to the first place when nothing is picked or the saved id is gone: places [7, 9]
    // with saved id 12 select 7. The fallback isn't written back, so if 12 reappears it is
    // selected again.
    val selectedPlace = state.places.firstOrNull { it.id == selectedPlaceId }
        ?: state.places.first()
    val nameState = rememberTextFieldState()
    // Plain `remember`, so a recreated screen starts with the button idle. `createError` uses
    // `rememberSaveable` and keeps its message across configuration changes.
    var creating by remember { mutableStateOf(false) }
    var createError by rememberSaveable { mutableStateOf<String?>(null) }

    PlacesSection(places = state.places, selected = selectedPlace) { place ->
        selectedPlaceId = place.id
    }

    GroupedSection {
        row {
            BasicTextField(
                state = nameState,
                modifier = Modifier.fillMaxWidth(),
                textStyle = ElbedorTheme.typography.body.copy(color = colors.label),
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Sentences,
                    imeAction = ImeAction.Done,
                ),
                lineLimits = TextFieldLineLimits.SingleLine,
                cursorBrush = SolidColor(colors.accent),
                decorator = TextFieldDecorator { inner ->
                    if (nameState.text.isEmpty()) {
                        // The hint is drawn only while the field is empty and before `inner()`, so
                        // the cursor and typed text render over it.
                        Text(
                            text = stringResource(R.string.camera_mode_name_hint),
                            color = colors.tertiaryLabel,
                            style = ElbedorTheme.typography.body,
                        )
                    }
                    inner()
                },
            )
        }
    }

    Column(
        modifier = Modifier.padding(horizontal = ElbedorDimens.listMargin),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Disabled for blank input (e.g. "   ") and while a request is running, which blocks
        // double submission.
        PrimaryButton(
            text = stringResource(R.string.camera_mode_create),
            enabled = nameState.text.isNotBlank() && !creating,
            isBusy = creating,
            onClick = {
                creating = true
                createError = null
                scope.launch {
                    // `selectedPlace` and the trimmed name are captured when the coroutine runs: "
                    // Porch " is sent as "Porch".
                    try {
                        session.phoneCamera.createCamera(
                            placeId = selectedPlace.id,
                            cameraName = nameState.text.toString().trim(),
                        )
                    } catch (e: CancellationException) {
                        // Rethrown so cancellation, for example leaving the screen mid-request,
                        // ends the coroutine instead of showing up as an error message.
                        throw e
                    } catch (e: Exception) {
                        // Any other failure is turned into a message shown under the button; the
                        // form stays filled for another try.
                        createError = e.userFacingMessage()
                    } finally {
                        // Runs on success, failure and cancellation alike, so the button never
                        // stays stuck busy.
                        creating = false
                    }
                }
            },
        )
        // The message stays until the next click clears it before retrying.
        createError?.let {
            Text(text = it, color = colors.red, style = ElbedorTheme.typography.footnote)
        }
    }
}

/** Place list with a checkmark on the current selection. */
@Composable
private fun PlacesSection(
    places: List<PhoneCameraPlace>,
    selected: PhoneCameraPlace,
    onSelect: (PhoneCameraPlace) -> Unit,
) {
    val colors = ElbedorTheme.colors
    GroupedSection(header = stringResource(R.string.camera_mode_places_header)) {
        // One tappable row per place. The tap reports the place upward, and the caller stores only
        // its id.
        places.forEach { place ->
            row(onClick = { onSelect(place) }) {
                Text(
                    text = place.title,
                    modifier = Modifier.weight(1f),
                )
                // Compared by id rather than object equality, so a refreshed place object with the
                // same id keeps its checkmark.
                if (place.id == selected.id) {
                    Icon(
                        painter = painterResource(R.drawable.ic_check_circle),
                        contentDescription = null,
                        tint = colors.accent,
                        modifier = Modifier.size(22.dp),
                    )
                } else {
                    // Same 22dp as the icon, so titles line up and rows keep one height whether
                    // selected or not.
                    Spacer(Modifier.size(22.dp))
                }
            }
        }
    }
}
