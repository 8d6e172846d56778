/*
 * Shows a settings sheet with the signed-in user's card, a version footer and a logout row.
 * Tapping logout opens a confirmation dialog rather than logging out at once. Session state and
 * phone camera state are collected as lifecycle-aware Compose state, so the sheet and dialog
 * recompose when either changes. Confirming starts logout in the caller's scope and then dismisses
 * the sheet.
 */
package ai.elbedor.app.ui.settings

import ai.elbedor.app.R
import ai.elbedor.app.ui.appVersion
import ai.elbedor.app.ui.LocalAppConfig
import ai.elbedor.app.ui.components.AvatarView
import ai.elbedor.app.ui.components.GroupedSection
import ai.elbedor.app.ui.components.SheetTextButton
import ai.elbedor.app.ui.components.ElbedorSheet
import ai.elbedor.app.ui.theme.ElbedorDimens
import ai.elbedor.app.ui.theme.ElbedorTheme
import ai.elbedor.shared.auth.AppSession
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun AppSettingsSheet(session: AppSession, actions: CoroutineScope, onDismiss: () -> Unit) {
    val state by session.state.collectAsStateWithLifecycle()
    val cameraState by session.phoneCamera.state.collectAsStateWithLifecycle()
    val config = LocalAppConfig.current
    val colors = ElbedorTheme.colors
    // rememberSaveable keeps this flag across configuration changes such as rotation, so an open
    // confirmation dialog reappears after recreation.
    var showLogoutDialog by rememberSaveable { mutableStateOf(false) }
    // Steps run in order: hide the dialog, start logout in the caller-supplied scope, then dismiss
    // at once without waiting for logout to finish; because the scope comes from outside, removing
    // this sheet from composition does not by itself cancel the launched logout.
    val confirmLogout = {
        showLogoutDialog = false
        actions.launch { session.logout() }
        onDismiss()
    }
    ElbedorSheet(
        title = stringResource(R.string.settings_title),
        onDismiss = onDismiss,
        navigationAction = {
            SheetTextButton(stringResource(R.string.settings_done), onDismiss)
        },
    ) {
        Column(
            Modifier.verticalScroll(rememberScrollState())
                .padding(top = ElbedorDimens.listTopMargin, bottom = ElbedorDimens.listSectionSpacing),
            verticalArrangement = Arrangement.spacedBy(ElbedorDimens.listSectionSpacing),
        ) {
            // The user section is emitted only while state.user is non-null; otherwise the sheet
            // starts directly with the version section.
            state.user?.let { GroupedSection {
                row { AvatarView(it, it.avatarUrl(config), size = 48.dp)
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        // The subtitle prefers email and falls back to phone only when email is
                        // null; with email "" and phone "123", the elvis yields "", takeIf rejects
                        // it, and no subtitle is shown.
                        Text(it.fullName, style = ElbedorTheme.typography.headline)
                        (it.email ?: it.phone)?.takeIf { value -> value.isNotEmpty() }?.let { value ->
                            Text(value, color = colors.secondaryLabel, style = ElbedorTheme.typography.footnote)
                        }
                    }
                }
            } }
            // The footer fills the settings_version format string with appVersion and the current
            // environment's title from LocalAppConfig.
            GroupedSection(footer = { Text(stringResource(R.string.settings_version, appVersion, config.environment.title)) }) {
                // The row only opens the confirmation dialog; logout itself happens in
                // confirmLogout.
                row({ showLogoutDialog = true }) {
                    // The null content description leaves the icon out of accessibility, since the
                    // red text beside it carries the label.
                    Icon(
                        painterResource(R.drawable.ic_logout),
                        null,
                        Modifier.size(22.dp),
                        tint = colors.red,
                    )
                    Text(stringResource(R.string.settings_logout), color = colors.red)
                }
            }
        }
    }
    if (showLogoutDialog) {
        // When a phone camera is active, the dialog switches to the camera-mode title and adds
        // body text naming that camera.
        val activeCamera = cameraState.activeCamera
        AlertDialog(
            onDismissRequest = { showLogoutDialog = false },
            confirmButton = {
                TextButton(onClick = confirmLogout) {
                    Text(stringResource(R.string.settings_logout_action), color = colors.red)
                }
            },
            dismissButton = {
                TextButton(onClick = { showLogoutDialog = false }) {
                    Text(stringResource(R.string.action_cancel), color = colors.accent)
                }
            },
            title = {
                Text(
                    stringResource(
                        if (activeCamera != null) R.string.camera_mode_logout_title
                        else R.string.settings_logout_confirm,
                    ),
                    style = ElbedorTheme.typography.headline,
                )
            },
            text = activeCamera?.let { camera ->
                {
                    // This lambda exists only when a camera is active; otherwise text is null and
                    // the dialog shows no body.
                    Text(
                        stringResource(R.string.camera_mode_logout_text, camera.cameraName),
                        style = ElbedorTheme.typography.subheadline,
                    )
                }
            },
            containerColor = colors.secondaryGroupedBackground,
            titleContentColor = colors.label,
            textContentColor = colors.label,
        )
    }
}
