/*
 * Turns each launch intent into at most one LaunchRequest and publishes it in a state flow that
 * RootScreen reads. onCreate offers the starting intent only on a fresh start, and onNewIntent
 * offers each later one. launchRequest tries its cases in order: intents flagged by
 * LaunchRequest.isReplay yield nothing, a VIEW intent yields a deep link from its data, then the
 * phone-camera alias, and last the debug extras, kept only when isTrustedLauncher accepts the
 * launcher.
 */
package ai.elbedor.app

import ai.elbedor.app.ui.LaunchRequest
import ai.elbedor.app.ui.RootScreen
import ai.elbedor.app.ui.theme.ElbedorTheme
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Точка входа: показывает [RootScreen] и передаёт ему, о чём просил запуск.
 * Через псевдоним `PhoneCameraLaunch` сюда же приходят касания уведомлений телефонной камеры.
 */
class MainActivity : ComponentActivity() {

    /**
     * Null until a request arrives; a StateFlow skips a value equal to the one it holds.
     */
    private val launchRequests = MutableStateFlow<LaunchRequest?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // A recreated activity has already handled its intent.
        if (savedInstanceState == null) offer(intent)
        setContent {
            ElbedorTheme { RootScreen(application as ElbedorApplication, launchRequests) }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent() on the newest intent rather than the starting one.
        setIntent(intent)
        offer(intent)
    }

    private fun offer(intent: Intent) {
        // A null result writes nothing, so the previous request stays in the flow.
        launchRequest(intent)?.let { launchRequests.value = it }
    }

    private fun launchRequest(intent: Intent): LaunchRequest? {
        if (LaunchRequest.isReplay(intent.flags)) return null
        if (intent.action == Intent.ACTION_VIEW) return intent.dataString?.let { LaunchRequest.DeepLink(it) }
        LaunchRequest.phoneCamera(intent.component?.className, intent.action)?.let { return it }
        val debug = LaunchRequest.Debug(
            loginCode = intent.getStringExtra(EXTRA_LOGIN_CODE),
            apiUrl = intent.getStringExtra(EXTRA_API_URL),
            webUrl = intent.getStringExtra(EXTRA_WEB_URL),
        )
        // Equal to a default Debug() means the extras add nothing, so the launch asks for nothing.
        if (debug == LaunchRequest.Debug()) return null
        // launchedFromPackage exists from API 34; below that null is passed.
        val launchedBy = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) launchedFromPackage else null
        return debug.takeIf { LaunchRequest.Debug.isTrustedLauncher(Build.VERSION.SDK_INT, launchedBy) }
    }

    companion object {
        const val EXTRA_LOGIN_CODE = "loginCode"
        const val EXTRA_API_URL = "apiUrl"
        const val EXTRA_WEB_URL = "webUrl"
    }
}
