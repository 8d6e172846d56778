/*
 * Builds the main screen as two tabs: Objects, which hosts its own navigation graph from the home
 * list to one place's cameras, and Camera Mode, which shows the phone camera screen. The session's
 * phone camera state decides whether the tab bar appears and which tab is really shown, so a saved
 * choice of Camera Mode can be overridden to Objects. A pending camera mode request kept by the
 * application is resolved against that state; it can switch to Camera Mode and is then advanced to
 * its next value. Clicks that leave the Objects graph pass through resume guards before they
 * navigate.
 */
package ai.elbedor.app.ui.navigation

import ai.elbedor.app.R
import ai.elbedor.app.ElbedorApplication
import ai.elbedor.app.ui.components.TabBarItem
import ai.elbedor.app.ui.components.ElbedorTabBar
import ai.elbedor.app.ui.home.HomeScreen
import ai.elbedor.app.ui.home.PlaceCamerasScreen
import ai.elbedor.app.ui.phonecamera.CameraModeScreen
import ai.elbedor.app.ui.phonecamera.resolveCameraModeRequest
import ai.elbedor.shared.auth.AppSession
import ai.elbedor.shared.phonecamera.DeviceCamera
import ai.elbedor.shared.phonecamera.PhoneCameraState
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.dropUnlessResumed
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import kotlinx.coroutines.CoroutineScope

/** The main tabs and their content. The tab bar is shown only while the phone camera is available. */
@Composable
internal fun MainTabs(
    session: AppSession,
    actions: CoroutineScope,
    onOpenCamera: (placeId: Long, cameraId: Long) -> Unit,
    onOpenRouterSetup: () -> Unit,
) {
    val phoneState = session.phoneCamera.state.collectAsStateWithLifecycle()
    // derivedStateOf makes readers recompose only when the boolean flips, not on every emission of
    // the phone camera state.
    val cameraAvailable by remember(phoneState) { derivedStateOf { phoneState.value.isAvailable } }
    // This stays false while deviceCamera is still Unknown, so a state that hasn't been resolved
    // yet never forces the tab back to Objects.
    val cameraUnavailable by remember(phoneState) {
        derivedStateOf { !phoneState.value.isAvailable && phoneState.value.deviceCamera != DeviceCamera.Unknown }
    }

    // rememberSaveable keeps the user's choice across configuration changes; it may differ from
    // the tab actually shown.
    var selectedTab by rememberSaveable { mutableStateOf(MainTab.OBJECTS) }
    // Resetting the selection once the camera is known to be unavailable means that if it becomes
    // available again, the app doesn't jump back into Camera Mode from an old choice.
    LaunchedEffect(cameraUnavailable) {
        if (cameraUnavailable) selectedTab = MainTab.OBJECTS
    }

    FollowCameraModeRequest(phoneState) { selectedTab = MainTab.CAMERA_MODE }

    // For example, if selectedTab is CAMERA_MODE while isAvailable is false, Objects is shown, but
    // the choice survives unless the camera is known to be unavailable.
    val activeTab = if (cameraAvailable) selectedTab else MainTab.OBJECTS
    // dismissFailure runs only when switching from Camera Mode to a different tab; reselecting
    // Camera Mode or any switch made from Objects does not call it.
    val onSelectTab: (MainTab) -> Unit = { tab ->
        if (activeTab == MainTab.CAMERA_MODE && tab != MainTab.CAMERA_MODE) {
            session.phoneCamera.dismissFailure()
        }
        selectedTab = tab
    }

    // The controller is remembered here, above the when, so the Objects back stack survives a trip
    // to Camera Mode and back even though its NavHost leaves composition.
    val objectsNavController = rememberNavController()
    val saveableStateHolder = rememberSaveableStateHolder()

    // While camera mode is active, the system back gesture returns to the Objects tab.
    BackHandler(enabled = activeTab == MainTab.CAMERA_MODE) {
        // Goes through onSelectTab so leaving by the back gesture also dismisses the phone camera
        // failure.
        onSelectTab(MainTab.OBJECTS)
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // The content takes all height left over by the tab bar; when the bar is shown, the bottom
        // navigation bar inset is marked consumed so inset-aware content inside doesn't pad for it
        // a second time.
        val contentModifier = Modifier.weight(1f).fillMaxWidth().let {
            if (cameraAvailable) it.consumeWindowInsets(WindowInsets.navigationBars.only(WindowInsetsSides.Bottom)) else it
        }
        Box(modifier = contentModifier) {
            // Each tab keeps its saveable state under its own key, so switching tabs
            // doesn't clobber the other tab's state.
            saveableStateHolder.SaveableStateProvider(key = activeTab.name) {
                when (activeTab) {
                    MainTab.OBJECTS -> ObjectsNavHost(objectsNavController, session, actions, onOpenCamera, onOpenRouterSetup)
                    MainTab.CAMERA_MODE -> CameraModeScreen(session)
                }
            }
        }
        if (cameraAvailable) {
            MainTabBar(selected = activeTab) { tab ->
                if (tab == activeTab && tab == MainTab.OBJECTS) {
                    // Tapping Objects while it is already shown pops back to Home; inclusive =
                    // false keeps Home itself on the stack.
                    objectsNavController.popBackStack(HomeRoute, inclusive = false)
                }
                onSelectTab(tab)
            }
        }
    }
}

// The pending camera mode request lives in ElbedorApplication so it outlives recreation of
// the Compose tree; it is consumed through compareAndSet so a newer request isn't overwritten.
@Composable
private fun FollowCameraModeRequest(
    phoneState: State<PhoneCameraState>,
    onSelectCameraMode: () -> Unit,
) {
    // Throws ClassCastException if the application isn't a ElbedorApplication.
    val application = LocalContext.current.applicationContext as ElbedorApplication
    // The request is a flow on the application, so it is read as Compose state here and is null
    // when nothing is pending.
    val cameraModeRequest = application.cameraModeRequest.collectAsStateWithLifecycle()
    // step is null when no request is pending; otherwise it is the request resolved against the
    // current phone camera state and recomputes when either changes.
    val step by remember(cameraModeRequest, phoneState) {
        derivedStateOf {
            cameraModeRequest.value?.let { request ->
                resolveCameraModeRequest(request, phoneState.value)
            }
        }
    }
    // The effect below restarts only when step changes, so the newest callback is read through
    // this state instead of being a key.
    val rememberedOnSelectCameraMode by rememberUpdatedState(onSelectCameraMode)

    LaunchedEffect(step) {
        // When there is no pending request, the effect does nothing.
        val current = step ?: return@LaunchedEffect
        if (current.selectTab) {
            rememberedOnSelectCameraMode()
        }
        // When the step leaves the request unchanged, nothing is written back and the request
        // stays pending.
        if (current.next != current.request) {
            application.cameraModeRequest.compareAndSet(current.request, current.next)
        }
    }
}

/** The primary tab bar. */
@Composable
private fun MainTabBar(
    selected: MainTab,
    onSelect: (MainTab) -> Unit,
) {
    // The order in this list is the order of the tabs in the bar: Objects first, then Camera Mode.
    val tabs = listOf(
        TabBarItem(MainTab.OBJECTS, R.string.tab_objects, R.drawable.ic_building),
        TabBarItem(MainTab.CAMERA_MODE, R.string.tab_camera_mode, R.drawable.ic_videocam),
    )
    ElbedorTabBar(
        items = tabs,
        selected = selected,
        onSelect = onSelect,
    )
}

@Composable
private fun ObjectsNavHost(
    objectsNavController: NavHostController,
    session: AppSession,
    actions: CoroutineScope,
    onOpenCamera: (placeId: Long, cameraId: Long) -> Unit,
    onOpenRouterSetup: () -> Unit,
) {
    NavHost(
        navController = objectsNavController,
        startDestination = HomeRoute,
        enterTransition = { pushEnter() },
        exitTransition = { pushExit() },
        popEnterTransition = { popEnter() },
        popExitTransition = { popExit() },
    ) {
        composable<HomeRoute> {
            val navigateResumed = rememberResumedGuard()
            HomeScreen(
                session = session,
                actions = actions,
                onOpenPlace = { place -> navigateResumed { objectsNavController.navigate(PlaceCamerasRoute(place.id)) } },
                onOpenRouterSetup = { navigateResumed(onOpenRouterSetup) },
            )
        }
        composable<PlaceCamerasRoute> { backStackEntry ->
            val route = backStackEntry.toRoute<PlaceCamerasRoute>()
            val navigateResumed = rememberResumedGuard()
            // dropUnlessResumed ignores the click unless this entry is RESUMED, so a second tap
            // during the pop transition can't navigate up twice.
            val onBack = dropUnlessResumed { objectsNavController.navigateUp() }
            PlaceCamerasScreen(
                session = session,
                placeId = route.placeId,
                onBack = onBack,
                onOpenCamera = { camera -> navigateResumed { onOpenCamera(route.placeId, camera.id) } },
            )
        }
    }
}
