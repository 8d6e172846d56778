/*
 * Shows one place's cameras by reading the session's state flow and asking the session to reload
 * that place's cameras. A one-shot effect loads on entry, PollCameraStatuses keeps statuses fresh,
 * and a network change retries after a failure. Pull-to-refresh and the error row's Retry both
 * reload the same place. The list shows one of four states: a loader, an error, an empty row, or
 * the cameras under the place title with any error as a red footer. Each camera is drawn by
 * CameraRow as a thumbnail, its name and an availability dot with a label.
 */
package ai.elbedor.app.ui.home

import ai.elbedor.app.R
import ai.elbedor.app.ui.LocalAppConfig
import ai.elbedor.app.ui.components.AppHeader
import ai.elbedor.app.ui.components.PollCameraStatuses
import ai.elbedor.app.ui.components.GroupedSection
import ai.elbedor.app.ui.components.RefreshableBox
import ai.elbedor.app.ui.components.RemoteThumbnail
import ai.elbedor.app.ui.components.RetryOnNetworkChange
import ai.elbedor.app.ui.components.emptyRow
import ai.elbedor.app.ui.components.errorRow
import ai.elbedor.app.ui.components.labelRes
import ai.elbedor.app.ui.components.loadingRow
import ai.elbedor.app.ui.theme.ElbedorDimens
import ai.elbedor.app.ui.theme.ElbedorTheme
import ai.elbedor.shared.auth.AppSession
import ai.elbedor.shared.auth.PlaceCameras
import ai.elbedor.shared.auth.availabilityOf
import ai.elbedor.shared.places.CameraAvailability
import ai.elbedor.shared.places.ElbedorCamera
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch

/** Pushed screen: all cameras of a place with live connectivity. */
@Composable
fun PlaceCamerasScreen(
    session: AppSession,
    placeId: Long,
    onBack: () -> Unit,
    onOpenCamera: (ElbedorCamera) -> Unit,
) {
    // Each new session state recomposes this screen, so the place, its cameras and every
    // availability below are read fresh.
    val state by session.state.collectAsStateWithLifecycle()
    val config = LocalAppConfig.current
    val palette = ElbedorTheme.colors
    val scope = rememberCoroutineScope()
    // Null when the place is not in the session's list, and then the section has no header.
    val place = state.places.find { it.id == placeId }
    // A missing entry means this place was never loaded; the default PlaceCameras stands in, and
    // `placeId !in state.cameras` below tells that apart from a loaded empty list.
    val placeCameras = state.cameras[placeId] ?: PlaceCameras()

    // Skip reload when this place's cameras are already cached —
    // the first load for a place always fetches, cached or not. Pull-to-refresh reloads.
    // Keyed on placeId, so another place starts unloaded.
    var loadedOnce by rememberSaveable(placeId) { mutableStateOf(false) }
    LaunchedEffect(placeId) {
        // Reloads if this saved state has not loaded yet, or if the session has no entry for the
        // place. For example, when loadedOnce was restored as true but the session state came back
        // without this place, it still fetches.
        if (!loadedOnce || placeId !in state.cameras) {
            // Set before the suspending call, so the flag holds even if the load does not finish.
            loadedOnce = true
            session.reloadCameras(placeId)
        }
    }
    PollCameraStatuses(session, placeId)

    // Launched in the composition's scope, so a reload still running is cancelled when the screen
    // leaves composition.
    val reload: () -> Unit = { scope.launch { session.reloadCameras(placeId) } }
    val errorMessage = placeCameras.errorMessage
    // Retries on a network change only while an error message is present.
    RetryOnNetworkChange(failed = errorMessage != null, retry = reload)

    Scaffold(
        topBar = { AppHeader(onBack) },
        containerColor = palette.groupedBackground,
    ) { padding ->
        RefreshableBox(
            onRefresh = { session.reloadCameras(placeId) },
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(
                    top = ElbedorDimens.listTopMargin,
                    bottom = ElbedorDimens.listSectionSpacing,
                ),
            ) {
            // The whole section is a single keyed lazy item rather than one item per camera.
            item(key = "cameras") {
                val cameras = placeCameras.cameras
                // Loading spinner on first load or during reload — not on a cached
                // empty revisit.
                val showLoader = placeCameras.isLoading || placeId !in state.cameras
                // Order matters. With nothing cached, the loader wins over the error. Cached
                // cameras are always listed, even during a reload or after a failure. For example,
                // isLoading with 3 cached cameras falls through to the else branch.
                when {
                    showLoader && cameras.isEmpty() -> GroupedSection {
                        loadingRow(R.string.cameras_loading)
                    }
                    // Failed with nothing cached: the error gets a Retry button.
                    errorMessage != null && cameras.isEmpty() -> GroupedSection {
                        errorRow(errorMessage, reload)
                    }
                    cameras.isEmpty() -> GroupedSection {
                        emptyRow(R.string.cameras_empty)
                    }
                    else -> GroupedSection(
                        header = place?.title,
                        footer = errorMessage?.let {
                            { Text(it, color = palette.red) }
                        },
                    ) {
                        cameras.forEach { camera ->
                            row({ onOpenCamera(camera) }, true) {
                                CameraRow(
                                    camera = camera,
                                    availability = state.availabilityOf(camera),
                                    thumbnailUrl = camera.thumbnailUrl(config),
                                )
                            }
                        }
                    }
                }
            }
        }
        }
    }
}

/**
 * Declared on RowScope so that Modifier.weight is available inside a row.
 */
@Composable
private fun RowScope.CameraRow(
    camera: ElbedorCamera,
    availability: CameraAvailability,
    thumbnailUrl: String?,
) {
    val palette = ElbedorTheme.colors
    RemoteThumbnail(
        url = thumbnailUrl,
        placeholderIcon = R.drawable.ic_videocam,
        width = 64.dp,
        height = 48.dp,
    )
    // Weight 1 gives the text all width left after the 64 dp thumbnail.
    Column(
        modifier = Modifier.weight(1f),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Text(camera.cameraName, style = ElbedorTheme.typography.body)
        Row(
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Status dot hidden while availability is unknown.
            if (availability != CameraAvailability.UNKNOWN) {
                Spacer(
                    modifier = Modifier
                        .size(7.dp)
                        .background(
                            if (availability == CameraAvailability.ONLINE) palette.green else palette.secondaryLabel,
                            CircleShape,
                        ),
                )
            }
            // The label is shown for every availability, UNKNOWN included, even when the dot is
            // hidden.
            Text(
                text = stringResource(availability.labelRes()),
                color = palette.secondaryLabel,
                style = ElbedorTheme.typography.footnote,
            )
        }
    }
}
