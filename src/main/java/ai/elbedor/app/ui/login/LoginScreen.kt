/*
 * Renders the login screen, where a login code is typed, scanned or passed in prefilled, and turns
 * it into a sign-in on the shared AppSession. All input goes through one TextFieldState.
 * LoginCodeMask reformats each edit, and a snapshotFlow collector clears the session error on
 * every change and asks CodeAutoSubmit whether to submit. substitute() puts scanned or prefilled
 * codes into the same field. submit launches session.login only for a complete code while no login
 * is running, and signIn lets LoginCode.signInAction choose between that and a browser login.
 * LoginCard, CodeField and BorderedButton hold no state of their own; they take the field state
 * and callbacks from LoginScreen.
 */
package ai.elbedor.app.ui.login

import ai.elbedor.app.R
import ai.elbedor.app.ui.components.GlitchLogo
import ai.elbedor.app.ui.components.LocalDebugSettingsOpener
import ai.elbedor.app.ui.components.PrimaryButton
import ai.elbedor.app.ui.components.debugSettingsTap
import ai.elbedor.app.ui.components.rememberLinkOpener
import ai.elbedor.app.ui.theme.ElbedorDimens
import ai.elbedor.app.ui.theme.ElbedorTheme
import ai.elbedor.app.ui.theme.monospaced
import ai.elbedor.shared.auth.AppSession
import ai.elbedor.shared.auth.LoginCode
import ai.elbedor.shared.auth.SessionPhase
import ai.elbedor.shared.auth.SignInAction
import androidx.annotation.DrawableRes
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.input.InputTransformation
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.placeCursorAtEnd
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

/**
 * Runs on every edit. When LoginCode.format changes the text, the whole buffer is replaced and the
 * cursor moved to the end, because the formatted text can differ in length from what was typed, so
 * the old cursor position would no longer line up. Already formatted text is left alone, which
 * keeps the user's cursor where it was.
 */
private val LoginCodeMask = InputTransformation {
    val current = asCharSequence().toString()
    val formatted = LoginCode.format(current)
    if (formatted != current) {
        replace(0, length, formatted)
        placeCursorAtEnd()
    }
}

/**
 * Shared by the PrimaryButton in LoginCard and by BorderedButton, so both buttons get the same
 * inner padding.
 */
private val ButtonContentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)

/**
 * session.login runs on the caller's actions scope, while the browser login runs on this
 * composition's own scope. prefilledCode is reported consumed before it is placed in the field.
 */
@Composable
fun LoginScreen(
    session: AppSession,
    actions: CoroutineScope,
    prefilledCode: String?,
    onPrefilledCodeConsumed: () -> Unit,
) {
    // Collected with the lifecycle; its phase drives loggingIn and its errorMessage feeds the
    // card.
    val state by session.state.collectAsStateWithLifecycle()
    val colors = ElbedorTheme.colors
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    val urlHandler = rememberLinkOpener()
    val uiScope = rememberCoroutineScope()
    val codeState = rememberTextFieldState()
    // Saveable, so an open scanner sheet stays open across configuration changes.
    var showScanner by rememberSaveable { mutableStateOf(false) }
    // Gates submit, makes the field read-only and disables both buttons.
    val loggingIn = state.phase == SessionPhase.LOGGING_IN
    // Wrapped in rememberUpdatedState so the long-lived edit collector and the scanner callback
    // always call the latest lambda. Without it, the collector started once would keep a lambda
    // that captured the first loggingIn value. The code is read at call time, and an incomplete
    // code makes complete return null, so nothing happens.
    val submit by rememberUpdatedState {
        val code = LoginCode.complete(codeState.text.toString())
        if (code != null && !loggingIn) {
            // Focus and keyboard are dropped before the login starts, so the now read-only field
            // no longer holds the keyboard.
            focusManager.clearFocus(force = true)
            keyboard?.hide()
            actions.launch { session.login(code) }
        }
    }
    // Submits a complete code, otherwise opens the cabinet, as LoginCode decides.
    val signIn by rememberUpdatedState {
        // loggingIn is passed in as well, so LoginCode can return NONE while a login is in flight.
        when (LoginCode.signInAction(codeState.text.toString(), loggingIn)) {
            SignInAction.SUBMIT_CODE -> submit()
            SignInAction.OPEN_CABINET -> {
                focusManager.clearFocus(force = true)
                keyboard?.hide()
                // Runs on uiScope, which ends with this screen, and hands the result of
                // beginBrowserLogin to the link opener.
                uiScope.launch { urlHandler(session.beginBrowserLogin()) }
            }
            SignInAction.NONE -> {}
        }
    }
    // One instance per screen, shared by substitute and the edit collector.
    val autoSubmit = remember { CodeAutoSubmit() }

    /** Puts a completed, formatted code into the field; returns whether [raw] carried a code. */
    fun substitute(raw: String): Boolean {
        // Returns false with no side effects when raw holds no complete code, so a bad scan or
        // prefill leaves both the field and the error untouched.
        val complete = LoginCode.complete(raw) ?: return false
        session.clearError()
        val formatted = LoginCode.format(complete)
        // If the field already shows this formatted code, nothing is written and autoSubmit is not
        // told. No edit event follows, because snapshotFlow only emits on change, yet the call
        // still returns true.
        if (formatted != codeState.text.toString()) {
            // Called before the text changes, so CodeAutoSubmit already knows of the substitution
            // when the resulting edit reaches shouldSubmit in the collector.
            autoSubmit.willSubstitute(formatted)
            codeState.setTextAndPlaceCursorAtEnd(formatted)
        }
        return true
    }

    // Reacts to edits only, not to the initial text.
    LaunchedEffect(codeState) {
        // Every change, typed or substituted, clears the error. shouldSubmit decides whether the
        // new text triggers submit, and submit itself still rejects an incomplete code or a login
        // already in flight.
        snapshotFlow { codeState.text.toString() }
            .drop(1)
            .collect { text ->
                session.clearError()
                if (autoSubmit.shouldSubmit(text)) submit()
            }
    }
    // Keyed on prefilledCode, so each new non-null value runs once and null is ignored. Unlike the
    // scanner path, there is no direct submit here; any auto-submit comes through the edit
    // collector and shouldSubmit.
    LaunchedEffect(prefilledCode) {
        if (prefilledCode != null) {
            onPrefilledCodeConsumed()
            substitute(prefilledCode)
        }
    }
    // Hides the keyboard when the screen leaves composition.
    DisposableEffect(Unit) { onDispose { keyboard?.hide() } }

    // safeDrawing insets include the IME, so maxHeight shrinks while the keyboard is shown.
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize().background(colors.groupedBackground).windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        // The minimum height of maxHeight inside a vertical scroll, together with SpaceBetween
        // across three children, pins the spacers to the top and bottom and centres the card
        // between them. When the content is taller than the viewport, as on a short screen or with
        // the keyboard up, it scrolls instead.
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .heightIn(min = maxHeight)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(24.dp))

            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                GlitchLogo(
                    height = ElbedorDimens.loginLogoHeight,
                    modifier = Modifier.debugSettingsTap(LocalDebugSettingsOpener.current),
                    color = colors.label,
                )
                Spacer(Modifier.height(40.dp))
                // Scan clears focus and hides the keyboard before opening the sheet, so the
                // keyboard is not left over the scanner.
                LoginCard(
                    codeState = codeState,
                    errorMessage = state.errorMessage,
                    loggingIn = loggingIn,
                    onSubmit = { submit() },
                    onSignIn = { signIn() },
                    onScan = {
                        focusManager.clearFocus(force = true)
                        keyboard?.hide()
                        showScanner = true
                    },
                )
            }

            Spacer(Modifier.height(24.dp))
        }
    }
    // The sheet closes before the scanned text is handled, and submit runs only when substitute
    // accepted the scan.
    if (showScanner) {
        QrScannerSheet(
            onCode = { scanned ->
                showScanner = false
                if (substitute(scanned)) submit()
            },
            onDismiss = { showScanner = false },
        )
    }
}

/**
 * Lays out the title, field, error and both buttons, and holds no state of its own.
 */
@Composable
private fun LoginCard(
    codeState: TextFieldState,
    errorMessage: String?,
    loggingIn: Boolean,
    onSubmit: () -> Unit,
    onSignIn: () -> Unit,
    onScan: () -> Unit,
) {
    val colors = ElbedorTheme.colors
    val cardShape = RoundedCornerShape(ElbedorDimens.cardCorner)
    // Order matters: the outer padding sits outside the shadow and background, and the inner
    // padding sits inside the card shape.
    Column(
        modifier = Modifier
            .padding(horizontal = ElbedorDimens.screenPadding)
            .dropShadow(
                cardShape,
                shadow = Shadow(radius = 24.dp, color = Color.Black.copy(alpha = 0.06f), offset = DpOffset(0.dp, 8.dp)),
            )
            .background(colors.background, cardShape)
            .padding(ElbedorDimens.cardPadding),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = stringResource(R.string.login_title),
                color = colors.label,
                textAlign = TextAlign.Center,
                style = ElbedorTheme.typography.title3.copy(fontWeight = FontWeight.SemiBold),
            )
            Text(
                text = stringResource(R.string.login_subtitle),
                color = colors.secondaryLabel,
                textAlign = TextAlign.Center,
                style = ElbedorTheme.typography.footnote,
            )
        }

        CodeField(codeState = codeState, loggingIn = loggingIn, onSubmit = onSubmit)

        // errorMessage is already null while the fade-out runs, so orEmpty keeps the Text valid
        // during the exit animation.
        AnimatedVisibility(
            visible = errorMessage != null,
            enter = fadeIn(tween(200)),
            exit = fadeOut(tween(200)),
        ) {
            Text(
                text = errorMessage.orEmpty(),
                color = colors.red,
                textAlign = TextAlign.Center,
                style = ElbedorTheme.typography.footnote,
            )
        }

        // Calls onSignIn, which may open the browser login, whereas the keyboard Go action in
        // CodeField calls onSubmit, which acts only on a complete code.
        PrimaryButton(
            text = stringResource(R.string.login_submit),
            enabled = !loggingIn,
            isBusy = loggingIn,
            onClick = onSignIn,
            contentPadding = ButtonContentPadding,
        )

        // QR scan is opt-in — secondary to the primary sign-in, not auto-opened.
        BorderedButton(
            text = stringResource(R.string.login_scan_qr),
            onClick = onScan,
            enabled = !loggingIn,
            height = ElbedorDimens.secondaryButtonHeight,
            weight = FontWeight.Medium,
            icon = R.drawable.ic_qr_code_scanner,
        )
    }
}

/**
 * Centred, monospaced single-line field masked by LoginCodeMask, with a numeric keyboard and a Go
 * action.
 */
@Composable
private fun CodeField(codeState: TextFieldState, loggingIn: Boolean, onSubmit: () -> Unit) {
    val colors = ElbedorTheme.colors
    val displayStyle = ElbedorTheme.typography.body.monospaced().copy(
        fontSize = 34.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
        lineHeight = 41.sp,
    )
    // While logging in, the field is read-only and its text dimmed to secondaryLabel, so the code
    // cannot change under a running login.
    BasicTextField(
        state = codeState,
        inputTransformation = LoginCodeMask,
        textStyle = displayStyle.copy(color = if (loggingIn) colors.secondaryLabel else colors.label),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Go),
        onKeyboardAction = { onSubmit() },
        lineLimits = TextFieldLineLimits.SingleLine,
        cursorBrush = SolidColor(colors.accent),
        readOnly = loggingIn,
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.secondaryGroupedBackground, RoundedCornerShape(ElbedorDimens.fieldCorner))
            .padding(vertical = 12.dp),
        decorator = { innerTextField ->
            Box(contentAlignment = Alignment.Center) {
                // The placeholder shows only for empty text and is drawn in the same centred Box
                // beneath the real text field.
                if (codeState.text.isEmpty()) {
                    Text(text = stringResource(R.string.login_code_placeholder), style = displayStyle.copy(color = colors.tertiaryLabel))
                }
                innerTextField()
            }
        },
    )
}

/**
 * Full-width filled button in tertiaryFill, with at least the given height and an optional leading
 * icon.
 */
@Composable
private fun BorderedButton(
    text: String,
    onClick: () -> Unit,
    height: Dp,
    weight: FontWeight,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    @DrawableRes icon: Int? = null,
) {
    val colors = ElbedorTheme.colors
    val shape = RoundedCornerShape(ElbedorDimens.fieldCorner)
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().heightIn(min = height),
        enabled = enabled,
        shape = shape,
        colors = ButtonDefaults.buttonColors(
            containerColor = colors.tertiaryFill,
            contentColor = colors.label,
            disabledContainerColor = colors.quaternaryFill,
            disabledContentColor = colors.tertiaryLabel,
        ),
        contentPadding = ButtonContentPadding,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // The icon has a null contentDescription because the Text beside it already labels the
            // button.
            if (icon != null) Icon(painter = painterResource(icon), contentDescription = null, modifier = Modifier.size(20.dp))
            Text(
                text = text,
                textAlign = TextAlign.Center,
                style = ElbedorTheme.typography.subheadline.copy(fontWeight = weight),
            )
        }
    }
}
