package ai.elbedor.app.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput

/** Открыватель debug-настроек; по умолчанию null. */
val LocalDebugSettingsOpener = staticCompositionLocalOf<(() -> Unit)?> { null }

/**
 * Вызывает [open], когда срабатывает счётчик секретных тапов. Без эффекта,
 * когда [open] равен null.
 */
fun Modifier.debugSettingsTap(open: (() -> Unit)?): Modifier {
    // Without an opener no pointer handler is attached, so taps pass through.
    if (open == null) return this
    return pointerInput(open) {
        // Made inside pointerInput, so the tap count resets whenever open changes.
        val counter = SecretTapCounter()
        detectTapGestures(
            onTap = {
                if (counter.register()) open()
            },
        )
    }
}
