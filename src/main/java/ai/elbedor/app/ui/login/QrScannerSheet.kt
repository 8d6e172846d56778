/*
 * Shows a bottom sheet that reads a login QR code from the camera and hands the parsed code to the
 * caller. ScannerContent owns the permission flow and chooses between four states: no camera,
 * camera preview, denied, and a blank screen while the system dialog is open. CameraPreview
 * analyses frames on a background thread and hands each detected payload to a throttle on the main
 * thread. It then reaches ScannerContent, which parses it with LoginCode.fromQr. Only the first
 * payload that parses reaches onCode. Payloads that fail to parse switch the viewfinder hint to a
 * warning.
 */
package ai.elbedor.app.ui.login

import ai.elbedor.app.R
import ai.elbedor.app.ui.components.AppToastHost
import ai.elbedor.app.ui.components.AppToastState
import ai.elbedor.app.ui.components.SheetTextButton
import ai.elbedor.app.ui.components.ElbedorSheet
import ai.elbedor.app.ui.components.isPermissionGranted
import ai.elbedor.app.ui.components.openAppSettings
import ai.elbedor.app.ui.theme.ElbedorTheme
import ai.elbedor.shared.auth.LoginCode
import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.util.Size
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.view.CameraController
import androidx.camera.view.LifecycleCameraController
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.concurrent.Executors

/**
 * Both the close button and a sheet dismissal call onDismiss. onCode receives at most one code
 * while ScannerContent stays in composition, because of its handled flag.
 */
@Composable
fun QrScannerSheet(
    onCode: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    ElbedorSheet(
        title = stringResource(R.string.qr_title),
        onDismiss = onDismiss,
        navigationAction = {
            SheetTextButton(
                text = stringResource(R.string.qr_close),
                onClick = onDismiss,
            )
        },
        content = {
            ScannerContent(onCode = onCode, modifier = Modifier.fillMaxSize())
        },
    )
}

@Composable
private fun ScannerContent(onCode: (String) -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    // A device without any camera shows the unavailable state and is never
    // asked for the camera permission.
    val hasCamera = remember {
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
    }
    // Starts from the current grant, so a user who already allowed the camera sees the preview
    // without any dialog.
    var permitted by remember { mutableStateOf(context.hasCameraPermission()) }
    // Becomes true only from a refused request result. This separates "not asked yet" from
    // "refused", so the settings message never flashes while the first dialog is pending.
    var denied by remember { mutableStateOf(false) }
    // Only ever set to true here. After one unreadable code the warning stays, but a later valid
    // code is still accepted.
    var unsupportedPayload by remember { mutableStateOf(false) }
    // A success must fire once, not once per frame the code stays in view.
    var handled by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val toast = remember(scope) { AppToastState(scope) }
    // Resolved during composition because stringResource is composable and cannot be called inside
    // the click lambda.
    val settingsFailedText = stringResource(R.string.qr_settings_failed)

    // A grant shows the preview at once. A refusal sets denied, which selects the message with the
    // settings button.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        permitted = granted
        denied = !granted
    }

    // Keyed on Unit, so it runs once on entry. Later requests only happen through the settings
    // screen.
    LaunchedEffect(Unit) {
        if (hasCamera && !permitted) launcher.launch(Manifest.permission.CAMERA)
    }
    // The permission is re-read on every resume, e.g. after returning from
    // the system settings screen.
    LifecycleResumeEffect(Unit) {
        val nowGranted = context.hasCameraPermission()
        // Follows the system on every resume, so revoking the permission in settings removes the
        // preview on return.
        permitted = nowGranted
        // Cleared only on a grant. A refusal stays shown until the user actually allows the
        // camera.
        if (nowGranted) denied = false
        // Nothing to release on pause or dispose.
        onPauseOrDispose {}
    }

    Box(
        modifier = modifier.background(Color.Black),
        contentAlignment = Alignment.Center,
    ) {
        // Branch order matters: a missing camera wins over everything, and a grant wins over an
        // earlier refusal. If none match, the black box stays empty.
        when {
            !hasCamera -> ScannerMessage(
                title = stringResource(R.string.qr_camera_unavailable_title),
                text = stringResource(R.string.qr_camera_unavailable_text),
            )
            permitted -> {
                CameraPreview(
                    onPayload = { payload ->
                        if (!handled) {
                            // The haptic fires for every payload the throttle lets through before
                            // parsing, so a foreign code also vibrates.
                            haptic.performHapticFeedback(HapticFeedbackType.Confirm)
                            val code = LoginCode.fromQr(payload)
                            // handled stays false here, so scanning continues and the user can
                            // point at another code.
                            if (code == null) {
                                unsupportedPayload = true
                            } else {
                                // Set before onCode so frames already queued on the main thread
                                // are ignored even if onCode does not remove the sheet.
                                handled = true
                                onCode(code)
                            }
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                )
                Viewfinder(unsupportedPayload = unsupportedPayload)
            }
            denied -> ScannerMessage(
                title = stringResource(R.string.qr_permission_denied_title),
                text = stringResource(R.string.qr_camera_rationale),
                action = stringResource(R.string.qr_open_settings) to {
                    // openAppSettings returns false when the settings screen could not be opened;
                    // the error toast is the only feedback then.
                    if (!context.openAppSettings()) {
                        toast.show(settingsFailedText, isError = true)
                    }
                },
            )
            // Otherwise the system dialog is still on its way.
        }
        // Drawn last in the Box, so the toast sits above the preview and the messages.
        AppToastHost(state = toast, modifier = Modifier.align(Alignment.TopCenter))
    }
}

/**
 * A fixed white frame in the middle of the preview, with a hint below it,
 * or a warning once a code that is no login code was scanned.
 */
@Composable
private fun Viewfinder(unsupportedPayload: Boolean) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier
                .size(240.dp)
                .border(3.dp, Color.White.copy(alpha = 0.9f), RoundedCornerShape(24.dp)),
        )
        // The outer padding acts as a margin around the pill, and the inner padding spaces the
        // text inside it. RoundedCornerShape(50) is a percentage, giving fully rounded ends.
        Text(
            text = stringResource(
                if (unsupportedPayload) R.string.qr_foreign_code else R.string.qr_hint,
            ),
            modifier = Modifier
                .padding(top = 20.dp, start = 16.dp, end = 16.dp)
                .background(Color.Black.copy(alpha = 0.5f), RoundedCornerShape(50))
                .padding(horizontal = 12.dp, vertical = 8.dp),
            color = Color.White,
            textAlign = TextAlign.Center,
            style = ElbedorTheme.typography.footnote,
        )
    }
}

/**
 * Fills the area with a camera icon, a title and an explanation. A button with the label and click
 * action from the pair appears only when action is not null.
 */
@Composable
private fun ScannerMessage(title: String, text: String, action: Pair<String, () -> Unit>? = null) {
    val colors = ElbedorTheme.colors
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.groupedBackground)
            .padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            painterResource(R.drawable.ic_camera),
            contentDescription = null,
            modifier = Modifier.size(44.dp),
            tint = colors.secondaryLabel,
        )
        Text(title, color = colors.label, style = ElbedorTheme.typography.headline)
        Text(text, color = colors.secondaryLabel, textAlign = TextAlign.Center, style = ElbedorTheme.typography.footnote)
        action?.let { (label, onClick) ->
            TextButton(onClick = onClick) {
                Text(label, style = ElbedorTheme.typography.body)
            }
        }
    }
}

@Composable
private fun CameraPreview(onPayload: (String) -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The analyzer always calls the latest callback without rebinding the camera.
    val latestPayload = rememberUpdatedState(onPayload)
    // Remembered so recomposition keeps the same controller. The effect below configures and binds
    // it.
    val controller = remember { LifecycleCameraController(context) }

    // Keyed on the lifecycle owner: a new owner disposes the old binding and builds a fresh
    // executor, detector and throttle.
    DisposableEffect(lifecycleOwner) {
        // A single thread analyses frames one after another, so the detector is never used by two
        // threads at once.
        val executor = Executors.newSingleThreadExecutor()
        val mainExecutor = ContextCompat.getMainExecutor(context)
        val detector: QrDetector = ZxingQrDetector()
        // One throttle per camera binding.
        val throttle = PayloadThrottle()

        controller.cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
        controller.setEnabledUseCases(CameraController.IMAGE_ANALYSIS)
        // While one frame is being decoded, newer frames replace older ones instead of queueing,
        // so detection always works on a recent image.
        controller.setImageAnalysisBackpressureStrategy(
            ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST,
        )
        // Asks for 1280x720. If the camera lacks that size, the closest larger size is chosen,
        // then the closest smaller one.
        controller.setImageAnalysisResolutionSelector(
            ResolutionSelector.Builder()
                .setResolutionStrategy(
                    ResolutionStrategy(
                        Size(1280, 720),
                        ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER,
                    ),
                )
                .build(),
        )
        controller.setImageAnalysisAnalyzer(executor) { imageProxy: ImageProxy ->
            val payload = try {
                detector.detect(imageProxy)
            } catch (_: RuntimeException) {
                // Never crash the analyzer: a bad frame is simply skipped.
                null
            } finally {
                // Closed in finally on every path, including a thrown detector error. CameraX
                // delivers no further frames until each ImageProxy is closed.
                imageProxy.close()
            }
            // The throttle and the callback run on the main thread.
            if (payload != null) {
                mainExecutor.execute {
                    // The value is read when the task runs, so the newest onPayload from
                    // recomposition is called without rebinding.
                    if (throttle.accept(payload)) latestPayload.value(payload)
                }
            }
        }
        // Starts the camera with the settings above. The selector may still change once
        // initialization completes.
        controller.bindToLifecycle(lifecycleOwner)
        // Once the controller is initialized, switch to the front camera if
        // the device has no back camera.
        val decideCameraOnceBound = {
            // A failed query keeps the back camera.
            val hasBack = runCatching {
                controller.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA)
            }.getOrDefault(true)
            if (!hasBack) {
                controller.cameraSelector = CameraSelector.DEFAULT_FRONT_CAMERA
            }
        }
        // The listener runs on the main executor, so the selector change happens on the main
        // thread.
        controller.initializationFuture.addListener(decideCameraOnceBound, mainExecutor)

        // The analyzer is cleared before unbinding and the executor is shut down last. shutdown
        // lets a running analysis finish but accepts no new frames.
        onDispose {
            controller.clearImageAnalysisAnalyzer()
            controller.unbind()
            executor.shutdown()
        }
    }

    AndroidView(
        factory = { viewContext ->
            PreviewView(viewContext).apply {
                // COMPATIBLE renders through a TextureView, which behaves like an ordinary view
                // inside Compose layouts.
                implementationMode = PreviewView.ImplementationMode.COMPATIBLE
                // Scales the stream to cover the whole view and crops the overflow rather than
                // letterboxing.
                scaleType = PreviewView.ScaleType.FILL_CENTER
                // The this qualifier targets the PreviewView property. Without it, the name would
                // resolve to the local controller value.
                this.controller = controller
            }
        },
        modifier = modifier,
    )
}

/**
 * Reads the current grant state each time it is called. Both the initial state and every resume
 * use it.
 */
private fun Context.hasCameraPermission(): Boolean =
    isPermissionGranted(Manifest.permission.CAMERA)
