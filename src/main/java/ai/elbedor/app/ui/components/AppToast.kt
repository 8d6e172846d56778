/*
 * Holds at most one short message and draws it as a pill at the top of the screen.
 * AppToastPayloadState keeps the current payload in Compose state, so show, dismiss and clear
 * recompose any reader, and its isVisible, isError and text getters all derive from that one
 * field. AppToastHost reads those three properties from the state it is given: it slides the label
 * in from above when isVisible turns true and out when it turns false. ToastLabel draws the icon
 * and the text. LocalAppToast gives screens that state without passing it down.
 */
package ai.elbedor.app.ui.components

import ai.elbedor.app.R
import ai.elbedor.app.ui.theme.ElbedorTheme
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Error selects the warning icon with an orange tint. Default selects the check icon in white.
 */
enum class AppToastStyle {
    Default,
    Error,
}

data class AppToastPayload(
    val id: Long,
    val text: String,
    val style: AppToastStyle,
)

class AppToastPayloadState {
    /**
     * The setter is private, so only show, dismiss and clear change it. Each change recomposes
     * readers such as the host.
     */
    var toast by mutableStateOf<AppToastPayload?>(null)
        private set

    val isVisible: Boolean
        get() = toast != null

    val isError: Boolean
        get() = toast?.style == AppToastStyle.Error

    /**
     * Falls back to an empty string when no toast is held, so callers never get null.
     */
    val text: String
        get() = toast?.text.orEmpty()

    fun show(
        text: String,
        style: AppToastStyle = AppToastStyle.Default,
    ) {
        // Replaces any toast already shown. The id is the current time in milliseconds, so a
        // delayed dismiss for an older toast no longer matches. For example, if A gets id 1000 and
        // B gets id 1500, dismiss(1000) leaves B visible.
        toast = AppToastPayload(
            id = System.currentTimeMillis(),
            text = text,
            style = style,
        )
    }

    // Hides the toast only if it is still the one with this id.
    fun dismiss(id: Long) {
        if (toast?.id == id) toast = null
    }

    /**
     * Unlike dismiss, this hides whatever is shown, whatever its id.
     */
    fun clear() {
        toast = null
    }
}

/**
 * Reading this without a provider throws this error at composition time.
 */
val LocalAppToast = staticCompositionLocalOf<AppToastState> {
    error("LocalAppToast is not provided")
}

@Composable
fun AppToastHost(
    state: AppToastState,
    modifier: Modifier = Modifier,
) {
    // The safe drawing insets keep the toast clear of the status bar and cutouts. TopCenter
    // centres it horizontally.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.safeDrawing),
        contentAlignment = Alignment.TopCenter,
    ) {
        AnimatedVisibility(
            visible = state.isVisible,
            enter = slideInVertically(
                animationSpec = spring(
                    dampingRatio = Spring.DampingRatioNoBouncy,
                ),
                initialOffsetY = { -it },
            ) + fadeIn(),
            exit = slideOutVertically(
                animationSpec = tween(durationMillis = 250),
                targetOffsetY = { -it },
            ) + fadeOut(animationSpec = tween(durationMillis = 250)),
        ) {
            ToastLabel(
                text = state.text,
                isError = state.isError,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
    }
}

@Composable
private fun ToastLabel(
    text: String,
    isError: Boolean,
    modifier: Modifier = Modifier,
) {
    // Shadow and background both use CircleShape and are applied before the padding, so the pill
    // encloses the padded icon and text.
    Row(
        modifier = modifier
            .shadow(elevation = 8.dp, shape = CircleShape)
            .background(Color.Black.copy(alpha = 0.85f), CircleShape)
            .padding(horizontal = 16.dp, vertical = 10.dp)
            // Announce the toast text to accessibility services.
            .semantics { liveRegion = LiveRegionMode.Polite },
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painter = painterResource(
                if (isError) R.drawable.ic_warning else R.drawable.ic_check_circle,
            ),
            contentDescription = null,
            tint = if (isError) ElbedorTheme.colors.orange else Color.White,
            modifier = Modifier.size(17.dp),
        )
        Text(
            text = text,
            color = Color.White,
            style = ElbedorTheme.typography.subheadline,
        )
    }
}
