/*
 * Draws the home screen from the session's state flow. It has a profile row that opens a settings
 * sheet, a router setup row, and a places section whose content depends on the error, the loading
 * phase and whether places exist. Pull-to-refresh calls session.reload directly. The retry row and
 * the network-change hook go through a launched lambda instead. A saveable flag shows the settings
 * sheet, which is composed after the Scaffold and gets the caller's actions scope. PlaceRow lays
 * out each place inside a grouped row's RowScope so it can split the row width with weights.
 */
package ai.elbedor.app.ui.home

import ai.elbedor.app.R
import ai.elbedor.app.ui.LocalAppConfig
import ai.elbedor.app.ui.components.AppHeader
import ai.elbedor.app.ui.components.AvatarView
import ai.elbedor.app.ui.components.GroupedSection
import ai.elbedor.app.ui.components.RefreshableBox
import ai.elbedor.app.ui.components.RemoteThumbnail
import ai.elbedor.app.ui.components.RetryOnNetworkChange
import ai.elbedor.app.ui.components.emptyRow
import ai.elbedor.app.ui.components.errorRow
import ai.elbedor.app.ui.components.loadingRow
import ai.elbedor.app.ui.settings.AppSettingsSheet
import ai.elbedor.app.ui.theme.ElbedorDimens
import ai.elbedor.app.ui.theme.ElbedorTheme
import ai.elbedor.shared.auth.AppSession
import ai.elbedor.shared.auth.SessionPhase
import ai.elbedor.shared.places.ElbedorPlace

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The profile header (avatar/name/email) is a single grouped row that opens the app-settings sheet.
 *  Below the profile group sit the router setup row and the places list. */
@Composable
fun HomeScreen(
    session: AppSession,
    actions: CoroutineScope,
    onOpenPlace: (ElbedorPlace) -> Unit,
    onOpenRouterSetup: () -> Unit,
) {
    // Recomposes on each new session state, and collection pauses while the lifecycle is below
    // STARTED.
    val state by session.state.collectAsStateWithLifecycle()
    val config = LocalAppConfig.current
    val colors = ElbedorTheme.colors
    // Scope for reloads triggered outside the pull-to-refresh gesture (retry row, network change).
    val scope = rememberCoroutineScope()
    // Saveable, so an open settings sheet stays open across configuration changes.
    var showSettings by rememberSaveable { mutableStateOf(false) }
    // Keyed on scope and session, so recompositions reuse one lambda instance. Each call starts a
    // new coroutine that awaits session.reload.
    val reload: () -> Unit = remember(scope, session) { { scope.launch { session.reload() } } }
    val settingsDescription = stringResource(R.string.home_settings_description)
    // Copied into a local val so the null checks below can smart-cast it to String inside the
    // footer and error-row lambdas.
    val errorMessage = state.errorMessage
    // Passes the network-change hook whether an error is currently set, plus the reload action.
    // The flag turns false on the first recomposition after a successful reload clears the error.
    RetryOnNetworkChange(errorMessage != null, reload)

    // The Scaffold padding goes on the refresh box so the list starts below the header.
    Scaffold(
        topBar = { AppHeader(onBack = null) },
        containerColor = colors.groupedBackground,
    ) { padding ->
        RefreshableBox(
            onRefresh = { session.reload() },
            modifier = Modifier.fillMaxSize().padding(padding),
        ) {
            // Holds three fixed-key items, and each item is a whole grouped section. The places
            // section therefore composes all its rows in one item rather than lazily per place.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(
                    top = ElbedorDimens.listTopMargin,
                    bottom = ElbedorDimens.listSectionSpacing,
                ),
                verticalArrangement = Arrangement.spacedBy(ElbedorDimens.listSectionSpacing),
            ) {
                // --- Profile header grouped row (opens the app-settings sheet). ---
                item(key = "user") {
                    GroupedSection {
                        // A tap only flips the saveable flag. The sheet itself is composed at the
                        // end of HomeScreen.
                        row(onClick = { showSettings = true }, label = settingsDescription) {
                            AvatarView(state.user, avatarUrl = state.user?.avatarUrl(config), size = 56.dp)
                            Column(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.spacedBy(2.dp),
                            ) {
                                // With no user loaded, the errorMessage check picks between the
                                // loading and failed strings. For example, user null and
                                // errorMessage "timeout" shows home_user_failed.
                                Text(
                                    text = state.user?.fullName
                                        ?: stringResource(
                                            if (errorMessage == null) R.string.home_user_loading
                                            else R.string.home_user_failed,
                                        ),
                                    style = ElbedorTheme.typography.headline,
                                )
                                // Email wins whenever it is non-null, and phone is used only when
                                // email is null. An empty email is filtered out rather than
                                // replaced, so email "" with a phone set shows no second line.
                                state.user?.let { it.email ?: it.phone }?.takeIf { it.isNotEmpty() }?.let { contact ->
                                    Text(
                                        text = contact,
                                        style = ElbedorTheme.typography.footnote,
                                        color = colors.secondaryLabel,
                                    )
                                }
                            }
                            // Decorative, so it has no content description. The row's label
                            // already names the settings action.
                            Icon(
                                painter = painterResource(R.drawable.ic_settings),
                                contentDescription = null,
                                modifier = Modifier.size(22.dp),
                                tint = colors.secondaryLabel,
                            )
                        }
                    }
                }

                // --- Router setup row. ---
                item(key = "router") {
                    GroupedSection(
                        footer = { Text(text = stringResource(R.string.home_router_footer)) },
                    ) {
                        // The chevron marks navigation, and the click goes straight to the
                        // caller's router-setup callback.
                        row(onClick = onOpenRouterSetup, chevron = true) {
                            Icon(
                                painter = painterResource(R.drawable.ic_router),
                                contentDescription = null,
                                modifier = Modifier.size(22.dp),
                                tint = colors.accent,
                            )
                            Text(
                                text = stringResource(R.string.home_router_setup),
                            )
                        }
                    }
                }

                // --- Places list ---
                item(key = "places") {
                    GroupedSection(
                        header = stringResource(R.string.home_places_header),
                        // A refresh failure with cached places stays visible next to the still-valid list;
                        // a failure with nothing to show gets its own row with a tap-to-retry.
                        footer = if (errorMessage != null && state.places.isNotEmpty()) {
                            { Text(text = errorMessage, color = colors.red) }
                        } else null,
                    ) {
                        // Order matters: error beats loading, and loading beats empty. An error
                        // with no places shows the retry row even while the phase is LOADING. A
                        // LOADING phase with cached places skips the spinner and shows the list.
                        when {
                            errorMessage != null && state.places.isEmpty() ->
                                errorRow(errorMessage, reload)
                            state.phase == SessionPhase.LOADING && state.places.isEmpty() ->
                                loadingRow(R.string.home_places_loading)
                            state.places.isEmpty() ->
                                emptyRow(R.string.places_empty)
                            else -> state.places.forEach { place ->
                                row(onClick = { onOpenPlace(place) }, chevron = true) {
                                    // The image URL is derived from the app config for each place
                                    // and may be null. It goes to the thumbnail, which has a
                                    // building placeholder icon.
                                    PlaceRow(place, imageUrl = place.imageUrl(config))
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Composed after the Scaffold so the sheet draws above the screen. Its onDismiss is the only
    // place here that clears the flag.
    if (showSettings) {
        // Receives the caller's actions scope, not the local rememberCoroutineScope, which is
        // cancelled once HomeScreen leaves composition.
        AppSettingsSheet(
            session = session,
            actions = actions,
            onDismiss = { showSettings = false },
        )
    }
}

/** A single place row inside a [GroupedSection] -- a thumbnail, the place's title and address,
 *  then its camera count on the trailing edge. */
@Composable
private fun RowScope.PlaceRow(place: ElbedorPlace, imageUrl: String?) {
    val colors = ElbedorTheme.colors
    RemoteThumbnail(
        url = imageUrl,
        placeholderIcon = R.drawable.ic_building,
        width = 48.dp,
        height = 48.dp,
    )
    // Weight 1f gives the text column the width left after the thumbnail and the camera count.
    // Long titles and addresses then shrink rather than push the count off the row.
    Column(
        modifier = Modifier.weight(1f),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(text = place.title, style = ElbedorTheme.typography.body)
        val address = place.address
        // A null or empty address shows no second line. Longer addresses are clipped to two lines
        // with an ellipsis.
        if (!address.isNullOrEmpty()) {
            Text(
                text = address, style = ElbedorTheme.typography.footnote, color = colors.secondaryLabel,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
        }
    }
    // The count block appears only when camerasCount is non-null. A count of zero still shows as
    // "0".
    place.camerasCount?.let { count ->
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            Icon(
                painter = painterResource(R.drawable.ic_videocam),
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = colors.secondaryLabel,
            )
            Text(text = count.toString(), style = ElbedorTheme.typography.footnote, color = colors.secondaryLabel)
        }
    }
}
