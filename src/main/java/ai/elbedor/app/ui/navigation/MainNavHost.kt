/*
 * Hosts the app's top-level navigation graph, with the tabs screen as the start destination and
 * the camera-live and router-setup screens pushed on top of it. The tabs screen's callbacks
 * navigate forward, passing place and camera ids as typed route arguments that the live screen
 * reads back. Two side effects run next to the graph: one refreshes the session's phone camera
 * state whenever the lifecycle owner starts, and one pops back to the tabs when the application
 * posts a camera-mode request.
 */
package ai.elbedor.app.ui.navigation

import ai.elbedor.app.ElbedorApplication
import ai.elbedor.app.ui.live.CameraLiveScreen
import ai.elbedor.app.ui.setup.RouterSetupScreen
import ai.elbedor.shared.auth.AppSession
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.dropUnlessResumed
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.toRoute
import kotlinx.coroutines.CoroutineScope

@Composable
fun MainNavHost(
    session: AppSession,
    actions: CoroutineScope,
    modifier: Modifier = Modifier,
) {
    // One remembered controller serves both the graph and ShowTabsOnCameraModeRequest, so the pop
    // there acts on this same back stack.
    val navController = rememberNavController()

    CheckPhoneCameraAccess(session = session)

    NavHost(
        navController = navController,
        startDestination = TabsRoute,
        modifier = modifier,
        enterTransition = { pushEnter() },
        exitTransition = { pushExit() },
        popEnterTransition = { popEnter() },
        popExitTransition = { popExit() },
    ) {
        composable<TabsRoute> {
            MainTabs(
                session = session,
                actions = actions,
                onOpenCamera = { placeId, cameraId ->
                    navController.navigate(CameraLiveRoute(placeId, cameraId))
                },
                onOpenRouterSetup = { navController.navigate(RouterSetupRoute) },
            )
        }
        composable<CameraLiveRoute> { entry ->
            val route = entry.toRoute<CameraLiveRoute>()
            CameraLiveScreen(
                session = session,
                placeId = route.placeId,
                cameraId = route.cameraId,
                onBack = dropUnlessResumed { navController.navigateUp() },
            )
        }
        composable<RouterSetupRoute> {
            RouterSetupScreen(
                session = session,
                onBack = dropUnlessResumed { navController.navigateUp() },
            )
        }
    }

    ShowTabsOnCameraModeRequest(navController = navController)
}

@Composable
private fun ShowTabsOnCameraModeRequest(navController: NavHostController) {
    // Throws if the application is not a ElbedorApplication.
    val host = LocalContext.current.applicationContext as ElbedorApplication
    val pendingRequest by host.cameraModeRequest.collectAsStateWithLifecycle()
    // Keyed on the pending request, so the tabs are brought forward once per new request; a
    // repeated identical request or a null value does not pop again.
    LaunchedEffect(pendingRequest) {
        if (pendingRequest != null) {
            // With inclusive set to false, TabsRoute itself stays and only the screens above it
            // are removed; if the tabs are already on top, nothing changes.
            navController.popBackStack(TabsRoute, inclusive = false)
        }
    }
}

/** Refreshes phone camera state each time the lifecycle owner is started; does not block composition or tab changes. */
@Composable
private fun CheckPhoneCameraAccess(session: AppSession) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on both values, so a new session or lifecycle owner restarts the refresh loop.
    androidx.compose.runtime.LaunchedEffect(session, lifecycleOwner) {
        // The block starts on each STARTED and is cancelled on STOPPED, so a refresh still running
        // is cancelled when the owner stops.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            session.phoneCamera.refresh()
        }
    }
}
