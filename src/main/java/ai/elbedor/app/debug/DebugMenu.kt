/*
 * Switches the app's environment and per-field config overrides in a debug build, either from a
 * launch request's URL overrides or from an editable sheet. Both paths build a new AppConfig and
 * compare it with the current one. Only when they differ do they launch
 * AppSession.applyConfiguration in the caller's scope, so an unchanged config causes no session
 * work. The sheet keeps its edits in local state until Apply reads them, and cancel or dismiss
 * drop them.
 */
package ai.elbedor.app.debug

import ai.elbedor.app.R
import ai.elbedor.app.ui.LaunchRequest
import ai.elbedor.app.ui.components.ElbedorSheet
import ai.elbedor.app.ui.components.GroupedSection
import ai.elbedor.app.ui.components.SheetTextButton
import ai.elbedor.app.ui.setup.Placeholder
import ai.elbedor.app.ui.theme.ElbedorDimens
import ai.elbedor.app.ui.theme.ElbedorTheme
import ai.elbedor.shared.auth.AppSession
import ai.elbedor.shared.config.AppConfig
import ai.elbedor.shared.config.AppEnvironment
import ai.elbedor.shared.config.ConfigOverrides
import android.content.res.Resources
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Debug settings: the environment and the per-field config overrides, from launch extras or
 * from the sheet behind the logo taps. Either way the switch goes through
 * [AppSession.applyConfiguration], which signs out of the old server.
 */
object DebugMenu {
    /**
     * Applies the URL overrides of a debug launch. Returns a toast text naming what changed, or
     * null when the request changes nothing.
     */
    fun applyOverrides(
        request: LaunchRequest.Debug,
        session: AppSession,
        config: AppConfig,
        scope: CoroutineScope,
        resources: Resources,
    ): String? {
        // A request without overrides returns before any config is built, so no toast text is
        // produced.
        if (!request.hasOverrides) return null
        val newConfig = request.applyTo(config)
        // When applyTo yields a config equal to the current one, nothing is applied and no toast
        // is shown.
        if (newConfig == config) return null
        // The switch runs asynchronously in scope; the text is returned at once, before
        // applyConfiguration finishes or fails.
        scope.launch { session.applyConfiguration(newConfig) }
        // Names only the fields the request set, with values read from newConfig; with both set
        // the text reads "Сервер: …, Веб: …".
        return listOfNotNull(
            request.apiUrl?.let { "Сервер: ${newConfig.apiBaseUrl}" },
            request.webUrl?.let { "Веб: ${newConfig.webUrl}" },
        ).joinToString(", ")
    }

    /** Sheet to pick the environment and edit the overrides; blank fields keep the defaults. */
    @Composable
    fun Sheet(session: AppSession, config: AppConfig, scope: CoroutineScope, onDismiss: () -> Unit) {
        // The pick starts from the current environment and is only local until Apply.
        var environment by rememberSaveable { mutableStateOf(config.environment) }
        // Each field starts from the current override text; a field left blank is passed on as an
        // empty string.
        val apiBaseUrl = rememberTextFieldState(config.overrides.apiBaseUrl)
        val webUrl = rememberTextFieldState(config.overrides.webUrl)
        val hlsHost = rememberTextFieldState(config.overrides.hlsHost)
        // The timeout is shown in seconds as a Double string, so 30 seconds shows as "30.0"; no
        // override gives an empty field.
        val requestTimeout = rememberTextFieldState(
            config.overrides.requestTimeout?.toDouble(DurationUnit.SECONDS)?.toString().orEmpty(),
        )
        // Builds the config from the field texts at tap time. The timeout must parse as a positive
        // number: "15" becomes 15 seconds, while "0", "-2", "abc" or "1,5" all give null, meaning
        // no timeout override. The sheet closes in every case; only a changed config starts
        // applyConfiguration.
        val apply = {
            val newConfig = AppConfig(
                environment,
                ConfigOverrides(
                    apiBaseUrl = apiBaseUrl.text.toString(),
                    webUrl = webUrl.text.toString(),
                    hlsHost = hlsHost.text.toString(),
                    requestTimeout = requestTimeout.text.toString().toDoubleOrNull()
                        ?.takeIf { it > 0.0 }
                        ?.toDuration(DurationUnit.SECONDS),
                ),
            )
            if (newConfig != config) scope.launch { session.applyConfiguration(newConfig) }
            onDismiss()
        }
        // Cancel and dismiss both call onDismiss without building a config, so edits are dropped.
        ElbedorSheet(
            title = "Отладка",
            onDismiss = onDismiss,
            navigationAction = { SheetTextButton(stringResource(R.string.action_cancel), onDismiss) },
            actions = { SheetTextButton("Применить", apply, bold = true) },
        ) {
            Column(
                Modifier.verticalScroll(rememberScrollState())
                    .padding(top = ElbedorDimens.listTopMargin, bottom = ElbedorDimens.listSectionSpacing),
                verticalArrangement = Arrangement.spacedBy(ElbedorDimens.listSectionSpacing),
            ) {
                GroupedSection(header = "Окружение") {
                    // One row per AppEnvironment entry; a tap sets only the local pick, and the
                    // check icon marks the row equal to it.
                    AppEnvironment.entries.forEach { entry ->
                        row(onClick = { environment = entry }) {
                            Text(entry.title, modifier = Modifier.weight(1f))
                            if (entry == environment) {
                                // The icon has no content description, so accessibility reads only
                                // the entry title.
                                Icon(
                                    painterResource(R.drawable.ic_check_circle),
                                    null,
                                    Modifier.size(20.dp),
                                    tint = ElbedorTheme.colors.accent,
                                )
                            }
                        }
                    }
                }
                GroupedSection(
                    header = "Переопределения",
                    footer = { Text("Пустое поле — значение окружения.") },
                ) {
                    row { DebugField(apiBaseUrl, "Адрес API", KeyboardType.Uri) }
                    row { DebugField(webUrl, "Адрес веба", KeyboardType.Uri) }
                    row { DebugField(hlsHost, "Хост HLS", KeyboardType.Uri) }
                    row { DebugField(requestTimeout, "Таймаут запросов, с", KeyboardType.Decimal) }
                }
            }
        }
    }

    /**
     * A single-line field without autocorrect; the decorator draws the placeholder beneath the
     * inner text only while the text is empty, so the hint goes on the first character.
     */
    @Composable
    private fun DebugField(state: TextFieldState, placeholder: String, keyboardType: KeyboardType) {
        val colors = ElbedorTheme.colors
        BasicTextField(
            state = state,
            modifier = Modifier.fillMaxWidth(),
            textStyle = ElbedorTheme.typography.body.copy(color = colors.label),
            cursorBrush = SolidColor(colors.accent),
            keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = keyboardType),
            lineLimits = TextFieldLineLimits.SingleLine,
            decorator = { inner ->
                if (state.text.isEmpty()) {
                    Placeholder(placeholder)
                }
                inner()
            },
        )
    }
}
