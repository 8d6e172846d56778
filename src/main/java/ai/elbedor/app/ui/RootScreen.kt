/*
 * Waits for the session and app config to load, then shows either the login screen or the main
 * navigation, depending on whether the session phase counts as having a session. Launch requests
 * (deep links, phone camera, debug) arrive through a shared MutableStateFlow and are taken one at
 * a time by resetting it to null. While the session is logged out, pending camera-mode requests
 * are dropped and pending login codes are moved into the login form. Config, toast state and a
 * null debug-settings opener reach descendants through composition locals.
 */
package ai.elbedor.app.ui

import ai.elbedor.app.CameraModeRequest
import ai.elbedor.app.ElbedorApplication
import ai.elbedor.app.debug.DebugMenu
import ai.elbedor.app.ui.components.AppToastHost
import ai.elbedor.app.ui.components.AppToastState
import ai.elbedor.app.ui.components.LocalAppToast
import ai.elbedor.app.ui.components.LocalDebugSettingsOpener
import ai.elbedor.app.ui.login.LoginScreen
import ai.elbedor.app.ui.navigation.MainNavHost
import ai.elbedor.app.ui.theme.ElbedorTheme
import ai.elbedor.shared.auth.AppSession
import ai.elbedor.shared.auth.SessionPhase
import ai.elbedor.shared.auth.hasSession
import ai.elbedor.shared.config.AppConfig
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalResources
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull

/**
 * Static local with no usable default: reading it outside a provider throws, so only content under
 * RootContent's provider may use it.
 */
val LocalAppConfig: ProvidableCompositionLocal<AppConfig> = staticCompositionLocalOf<AppConfig> {
    error("LocalAppConfig is not provided")
}

@Composable
fun RootScreen(app: ElbedorApplication, launchRequests: MutableStateFlow<LaunchRequest?>) {
    // Both values start as null, so the first frames draw only the blank background until the
    // session and the first emitted config are available.
    val session = produceState<AppSession?>(null) { value = app.session() }.value
    val config = produceState<AppConfig?>(null) {
        app.configRepository().config.collect { value = it }
    }.value

    if (session == null || config == null) {
        Box(modifier = Modifier.fillMaxSize().background(ElbedorTheme.colors.groupedBackground))
        return
    }

    RootContent(app, session, config, launchRequests)
}

@Composable
private fun RootContent(
    application: ElbedorApplication,
    session: AppSession,
    config: AppConfig,
    launchRequests: MutableStateFlow<LaunchRequest?>,
) {
    val state = session.state.collectAsStateWithLifecycle()
    // derivedStateOf limits recomposition to the moment hasSession flips, not every session state
    // change such as a different phase that still has a session.
    val hasSession by remember(state) { derivedStateOf { state.value.phase.hasSession() } }
    val coroutineScope = rememberCoroutineScope()
    val toast = remember(coroutineScope) { AppToastState(coroutineScope) }
    val resources = LocalResources.current
    // Saveable, so an open debug sheet or an unconsumed login code survives configuration changes.
    var isDebugOpen by rememberSaveable { mutableStateOf(false) }
    var prefilledOtp by rememberSaveable { mutableStateOf<String?>(null) }

    // Lets the long-running launch effect below read the newest config without restarting and
    // losing its collector.
    val currentConfig = rememberUpdatedState(config)

    // Handle deep link, phone camera and debug launch requests, clearing each one once taken.
    LaunchedEffect(launchRequests) {
        // The value is reset to null before handling, so the same request is not delivered again
        // to this or a later collector.
        launchRequests.filterNotNull().collect { request ->
            launchRequests.value = null
            when (request) {
                is LaunchRequest.DeepLink -> session.offerDeepLink(request.url)
                is LaunchRequest.PhoneCamera -> application.cameraModeRequest.value =
                    if (request.resume) CameraModeRequest.RESUME else CameraModeRequest.OPEN
                is LaunchRequest.Debug -> {
                    // A non-null result from the overrides is shown as a toast message.
                    DebugMenu.applyOverrides(request, session, currentConfig.value, application.appScope, resources)?.let { toast.show(it) }
                    // A debug login code is only placed in the form while logged out; otherwise it
                    // is ignored.
                    request.loginCode?.let { code -> if (session.state.value.phase == SessionPhase.LOGGED_OUT) prefilledOtp = code }
                }
            }
        }
    }

    // Clear a pending camera-mode request while the session is logged out.
    LaunchedEffect(session) {
        // Re-evaluates whenever either the request or the session state changes, so a request set
        // before logout is also cleared.
        combine(application.cameraModeRequest, session.state) { request, s ->
            request != null && s.phase == SessionPhase.LOGGED_OUT
        }.filter { it }.collect {
            application.cameraModeRequest.value = null
        }
    }

    // Move a pending login code into the login form, only while logged out.
    LaunchedEffect(session) {
        // State-driven so it also picks up a value that arrived before composition
        // and won't consume while logged-in.
        val viewingPendingLogin = combine(
            session.pendingLoginCode,
            session.state,
        ) { pending, s -> pending != null && s.phase == SessionPhase.LOGGED_OUT }
        // distinctUntilChanged means only a transition to true triggers a take; the take can still
        // return null, and then the form is left unchanged.
        viewingPendingLogin.distinctUntilChanged().filter { it }.collect {
            val code = session.takePendingLoginCode()
            if (code != null) prefilledOtp = code
        }
    }

    CompositionLocalProvider(
        LocalAppConfig provides config,
        LocalAppToast provides toast,
        LocalDebugSettingsOpener provides null,
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
        // Cross-fades for 250 ms between the two screens each time hasSession changes.
        Crossfade(targetState = hasSession, animationSpec = tween(250), label = "root") { loggedIn ->
            if (loggedIn) {
                MainNavHost(session, application.appScope)
            } else {
                LoginScreen(
                    session = session,
                    actions = application.appScope,
                    prefilledCode = prefilledOtp,
                    onPrefilledCodeConsumed = { prefilledOtp = null },
                )
            }
        }
            // Placed after the Crossfade in the same Box, so toasts draw above whichever screen is
            // showing.
            AppToastHost(toast)
        }
        // The sheet's dismiss callback sets the flag back to false, which removes the sheet.
        if (isDebugOpen) {
            DebugMenu.Sheet(session, config, application.appScope) { isDebugOpen = false }
        }
    }
}
