/*
 * Renders the router setup flow as one scrolling screen driven by the runner's state flow. While
 * no result is done it shows a login and password form, start and cancel rows and a live progress
 * log; once the phase is DONE with a result, it shows a bind-to-place section, the result summary
 * and a start-over row instead. The screen itself holds only the form text, password visibility,
 * focus and a start-over confirmation flag. Phase, log lines, result and bind phase come from
 * SetupRunner, and places come from the session state. Actions go back through the runner's start,
 * cancel, startOver and bind, and through the session's reload when places are missing.
 */
package ai.elbedor.app.ui.setup

import ai.elbedor.app.R
import ai.elbedor.app.ui.components.AppHeader
import ai.elbedor.app.ui.components.GroupedSection
import ai.elbedor.app.ui.components.LabeledValue
import ai.elbedor.app.ui.theme.ElbedorDimens
import ai.elbedor.app.ui.theme.ElbedorTheme
import ai.elbedor.app.ui.theme.monospaced
import ai.elbedor.shared.auth.AppSession
import ai.elbedor.shared.places.ElbedorPlace
import ai.elbedor.shared.routersetup.BindPhase
import ai.elbedor.shared.routersetup.SetupLogLevel
import ai.elbedor.shared.routersetup.SetupLogLine
import ai.elbedor.shared.routersetup.SetupPhase
import ai.elbedor.shared.routersetup.SetupResult
import ai.elbedor.shared.routersetup.SetupRunner
import ai.elbedor.shared.routersetup.SetupState
import android.view.View
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.clearText
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.foundation.text.input.TextObfuscationMode
import androidx.compose.foundation.text.BasicSecureTextField
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.LifecycleResumeEffect
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Collects both flows with collectAsStateWithLifecycle, so collection pauses while the screen is
 * below STARTED; every branch below reads the latest snapshot of these values.
 */
@Composable
fun RouterSetupScreen(
    session: AppSession,
    onBack: () -> Unit,
) {
    // The runner is read from the session on each composition, and its state alone decides which
    // of the two layouts is shown.
    val runner = session.routerSetup
    val state by runner.state.collectAsStateWithLifecycle()
    // sessionState supplies the places list and error message that only the bind section reads.
    val sessionState by session.state.collectAsStateWithLifecycle()
    val colors = ElbedorTheme.colors

    // The router login defaults to `admin`; only the password varies.
    val login = rememberTextFieldState("admin")
    // Unlike the login, which rememberTextFieldState saves across recreation, the password is held
    // with plain remember, so it is lost when the activity is recreated and must be typed again.
    val password = remember { TextFieldState() }
    // Also plain remember, so after recreation the password field starts masked again.
    var passwordVisible by remember { mutableStateOf(false) }
    val focus = LocalFocusManager.current
    // Moves from Login to Password on Next.
    val passwordFocus = remember { FocusRequester() }

    // running gates the Start row, the keyboard Go action and the Cancel row; it is a snapshot of
    // this composition, which is why startIfPossible receives it as a plain value.
    val running = state.phase == SetupPhase.RUNNING
    // result is read once here; the success layout below also requires phase DONE, so a result
    // alone does not switch layouts.
    val result = state.result
    // rememberSaveable keeps an open confirmation dialog across rotation; the effect below and the
    // check at the dialog both make sure it never outlives canStartOver.
    var confirmStartOver by rememberSaveable { mutableStateOf(false) }

    // Drop a stale confirmation once Start over is no longer offered.
    val canStartOver = state.canStartOver
    // Keyed on canStartOver, so it runs on first composition and on each change; a true value
    // leaves the flag as it is.
    LaunchedEffect(canStartOver) {
        if (!canStartOver) confirmStartOver = false
    }

    // Keeps autofill off for this screen and its descendants; the previous
    // setting is restored on exit.
    val view = LocalView.current
    // Keyed on view: if the host view changes, onDispose restores the old view's value before the
    // new view's value is saved and overridden.
    DisposableEffect(view) {
        val previous = view.importantForAutofill
        view.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        onDispose { view.importantForAutofill = previous }
    }

    // The column applies the scaffold padding, consumes those insets so imePadding adds only the
    // keyboard height beyond what is already padded, and only then scrolls; this order keeps the
    // form above the keyboard without counting the insets twice.
    Scaffold(
        topBar = {
            AppHeader(onBack = onBack)
        },
        containerColor = colors.groupedBackground,
    ) { inner ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner)
                .consumeWindowInsets(inner)
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(top = ElbedorDimens.listTopMargin, bottom = ElbedorDimens.listSectionSpacing),
            verticalArrangement = Arrangement.spacedBy(ElbedorDimens.listSectionSpacing),
        ) {
            // The success layout needs both a non-null result and phase DONE; any other
            // combination falls through to the form.
            if (result != null && state.phase == SetupPhase.DONE) {
                // The bind section comes first, then the result summary, then the start-over row.
                BindSection(
                    session = session,
                    setup = state,
                    result = result,
                    places = sessionState.places,
                    placesError = sessionState.errorMessage,
                )
                ResultSection(result)
                if (canStartOver) {
                    GroupedSection {
                        // state is a delegated property, so the lambda reads the bind phase at
                        // click time rather than the value from when the row was built.
                        row(onClick = {
                            // Once a place is bound, start over right away;
                            // otherwise ask first.
                            if (state.bindPhase == BindPhase.BOUND) {
                                // startOver takes a setter lambda because passwordVisible is a
                                // delegated local that the helper cannot write directly.
                                startOver(password, runner) { passwordVisible = it }
                            } else {
                                confirmStartOver = true
                            }
                        }) {
                            Text(
                                stringResource(R.string.setup_start_over),
                                color = colors.accent,
                            )
                        }
                    }
                }
            } else {
                GroupedSection(
                    header = stringResource(R.string.setup_header),
                    footer = { Text(stringResource(R.string.setup_footer)) },
                ) {
                    row {
                        // Login field; its Next action moves focus to the password field through
                        // passwordFocus.
                        FormField(
                            state = login,
                            placeholder = stringResource(R.string.setup_login_hint),
                            imeAction = ImeAction.Next,
                            onAction = { passwordFocus.requestFocus() },
                        )
                    }
                    row {
                        // Go on the keyboard runs the same guarded start as the Start row, so an
                        // empty password or a running setup makes it do nothing. While hidden,
                        // RevealLastTyped shows each newly typed character briefly before masking
                        // it; Visible shows the whole text.
                        BasicSecureTextField(
                            state = password,
                            modifier = Modifier
                                .weight(1f)
                                .focusRequester(passwordFocus),
                            textStyle = ElbedorTheme.typography.body.copy(color = colors.label),
                            cursorBrush = SolidColor(colors.accent),
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Password,
                                imeAction = ImeAction.Go,
                            ),
                            onKeyboardAction = {
                                startIfPossible(running, password, focus, runner, login)
                            },
                            textObfuscationMode =
                                if (passwordVisible) TextObfuscationMode.Visible
                                else TextObfuscationMode.RevealLastTyped,
                            decorator = { inner ->
                                if (password.text.length == 0) {
                                    // The hint is composed only while the password is empty;
                                    // inner() is always called so the editable field is always
                                    // present.
                                    Placeholder(stringResource(R.string.setup_password_hint))
                                }
                                inner()
                            },
                        )
                        // Tapping the eye only flips passwordVisible; icon and accessibility label
                        // both follow the current value, so once the password is shown the icon
                        // offers to hide it.
                        Icon(
                            painter = painterResource(
                                if (passwordVisible) R.drawable.ic_visibility_off
                                else R.drawable.ic_visibility,
                            ),
                            contentDescription = stringResource(
                                if (passwordVisible) R.string.setup_password_hide
                                else R.string.setup_password_show,
                            ),
                            tint = colors.secondaryLabel,
                            modifier = Modifier
                                .padding(start = 13.dp)
                                .height(22.dp)
                                .clickable(
                                    role = Role.Button,
                                    onClick = { passwordVisible = !passwordVisible },
                                ),
                        )
                    }
                }
                // The runner's error message is shown only in FAILED phase; in any other phase a
                // leftover message is ignored and the section has no footer.
                val errorMessage = state.errorMessage.takeIf { state.phase == SetupPhase.FAILED }
                GroupedSection(
                    footer = errorMessage?.let { message ->
                        { Text(message, color = colors.red) }
                    },
                ) {
                    // Recomputed each composition from the field's current text, so typing the
                    // first character enables the row at once. Example: not running with a
                    // one-character password gives true; running gives false whatever the
                    // password.
                    val canStart = !running && password.text.isNotEmpty()
                    row(onClick = if (canStart) {
                        { startIfPossible(running, password, focus, runner, login) }
                    } else null) {
                        // While running, the start row turns into a spinner with a running label.
                        if (running) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(20.dp),
                                color = colors.secondaryLabel,
                                strokeWidth = 2.dp,
                            )
                            Text(
                                stringResource(R.string.setup_running),
                                color = colors.tertiaryLabel,
                            )
                        } else {
                            Text(
                                stringResource(R.string.setup_start),
                                color = if (canStart) colors.accent else colors.tertiaryLabel,
                            )
                        }
                    }
                    // Cancel appears only while running and calls the runner directly; the screen
                    // changes only when the runner publishes a new phase.
                    if (running) {
                        row(onClick = runner::cancel) {
                            Text(
                                stringResource(R.string.setup_cancel),
                                color = colors.red,
                            )
                        }
                    }
                }
                // The log stays in the form layout, so lines from a failed run remain visible next
                // to the error footer.
                if (state.lines.isNotEmpty()) {
                    GroupedSection(header = stringResource(R.string.setup_progress)) {
                        state.lines.forEach { line ->
                            row { ProgressLine(line) }
                        }
                    }
                }
            }
        }
    }

    // Both flags are checked so the dialog disappears in the same frame that canStartOver turns
    // false, before the effect above clears confirmStartOver.
    if (confirmStartOver && canStartOver) {
        AlertDialog(
            onDismissRequest = { confirmStartOver = false },
            title = { Text(stringResource(R.string.setup_start_over_confirm)) },
            text = { Text(stringResource(R.string.setup_start_over_confirm_text)) },
            confirmButton = {
                TextButton(onClick = {
                    confirmStartOver = false
                    startOver(password, runner) { passwordVisible = it }
                }) { Text(stringResource(R.string.setup_start_over), color = colors.red) }
            },
            dismissButton = {
                TextButton(onClick = { confirmStartOver = false }) {
                    Text(stringResource(R.string.action_cancel), color = colors.accent)
                }
            },
            containerColor = colors.secondaryGroupedBackground,
            titleContentColor = colors.label,
            textContentColor = colors.secondaryLabel,
        )
    }
}

/**
 * Starts a run with the trimmed login, unless one is already running or the
 * password is empty.
 */
private fun startIfPossible(
    running: Boolean,
    password: TextFieldState,
    focus: FocusManager,
    runner: SetupRunner,
    login: TextFieldState,
) {
    // running is the caller's snapshot, while the empty check reads the field's current text.
    if (running || password.text.isEmpty()) return
    // Focus is cleared first, so no field keeps focus while the run proceeds.
    focus.clearFocus()
    // Only the login is trimmed: a login typed with surrounding spaces is sent as just admin,
    // while the password is passed exactly as typed, spaces included.
    runner.start(login.text.toString().trim(), password.text.toString())
}

/**
 * Clears and hides the router password and resets the runner.
 */
private fun startOver(
    password: TextFieldState,
    runner: SetupRunner,
    setPasswordVisible: (Boolean) -> Unit,
) {
    // Clears the password, masks it, then resets the runner; the login keeps its text for the next
    // run.
    password.clearText()
    setPasswordVisible(false)
    runner.startOver()
}

// MARK: - Form field

/**
 * Single-line text field with a placeholder; runs [onAction] on the IME action.
 */
@Composable
private fun FormField(
    state: TextFieldState,
    placeholder: String,
    imeAction: ImeAction,
    onAction: () -> Unit,
) {
    val colors = ElbedorTheme.colors
    // Capitalization and autocorrect are off and an ASCII keyboard is requested, so the login is
    // sent as typed; SingleLine keeps the field to one line.
    BasicTextField(
        state = state,
        modifier = Modifier.fillMaxWidth(),
        textStyle = ElbedorTheme.typography.body.copy(color = colors.label),
        cursorBrush = SolidColor(colors.accent),
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.None,
            autoCorrectEnabled = false,
            keyboardType = KeyboardType.Ascii,
            imeAction = imeAction,
        ),
        onKeyboardAction = { onAction() },
        lineLimits = TextFieldLineLimits.SingleLine,
        decorator = { inner ->
            if (state.text.length == 0) {
                // Same pattern as the password field: the hint is composed only while the text is
                // empty, and inner() always runs.
                Placeholder(placeholder)
            }
            inner()
        },
    )
}

/**
 * Internal, so other screens in the module can share this hint style: body typography in the
 * tertiary label color, matching the field text size.
 */
@Composable
internal fun Placeholder(text: String) {
    Text(
        text,
        color = ElbedorTheme.colors.tertiaryLabel,
        style = ElbedorTheme.typography.body,
    )
}

// MARK: - Live progress

@Composable
private fun RowScope.ProgressLine(line: SetupLogLine) {
    val colors = ElbedorTheme.colors
    // A when expression with no else, so it must cover every SetupLogLevel; a new level will not
    // compile here until it gets an icon and tint.
    val (icon, tint) = when (line.level) {
        SetupLogLevel.INFO -> R.drawable.ic_progress_info to colors.secondaryLabel
        SetupLogLevel.SUCCESS -> R.drawable.ic_check_circle to colors.green
        SetupLogLevel.WARNING -> R.drawable.ic_warning to colors.orange
        SetupLogLevel.FAILURE -> R.drawable.ic_failure to colors.red
    }
    // Aligned to the top with 2dp padding so the icon sits beside the first line of a multi-line
    // message.
    Icon(
        painter = painterResource(icon),
        contentDescription = null,
        tint = tint,
        modifier = Modifier.align(Alignment.Top).padding(top = 2.dp).size(16.dp),
    )
    Column(
        modifier = Modifier.weight(1f),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(line.message, style = ElbedorTheme.typography.subheadline)
        // An empty detail is treated like null and adds no second line.
        line.detail?.takeIf { it.isNotEmpty() }?.let {
            Text(it, style = ElbedorTheme.typography.caption, color = colors.secondaryLabel)
        }
    }
}

// MARK: - Result

@Composable
private fun ResultSection(result: SetupResult) {
    val colors = ElbedorTheme.colors
    GroupedSection(header = stringResource(R.string.setup_done)) {
        row { LabeledValue(stringResource(R.string.setup_interface), result.interfaceName) }
        row {
            LabeledValue(
                stringResource(R.string.setup_saved_to_flash),
                stringResource(if (result.savedToFlash) R.string.setup_yes else R.string.setup_no),
            )
        }
        // The key row is left out for an empty key; SelectionContainer lets the user select and
        // copy the monospaced key.
        if (result.localPublicKey.isNotEmpty()) {
            row {
                Column(
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(
                        stringResource(R.string.setup_public_key),
                        style = ElbedorTheme.typography.caption,
                        color = colors.secondaryLabel,
                    )
                    SelectionContainer {
                        Text(
                            result.localPublicKey,
                            style = ElbedorTheme.typography.footnote.monospaced(),
                        )
                    }
                }
            }
        }
        // Each note gets its own row, in list order.
        result.notes.forEach { note ->
            row { Text(note, style = ElbedorTheme.typography.footnote, color = colors.secondaryLabel) }
        }
    }
}

// MARK: - Bind the gateway to a place

/**
 * Binds the newly flashed gateway to a place. Only ever composed from the
 * success state, so a run that failed or is still going never offers a bindable
 * gateway.
 */
@Composable
private fun BindSection(
    session: AppSession,
    setup: SetupState,
    result: SetupResult,
    places: List<ElbedorPlace>,
    placesError: String?,
) {
    val colors = ElbedorTheme.colors
    // A rotation must not snap the selection back to the first place.
    var selectedPlaceId by rememberSaveable { mutableStateOf(setup.bindPlaceId) }
    // Menu and loading flags use plain remember, so a rotation closes the menu and resets the
    // loading flag.
    var placeMenuOpen by remember { mutableStateOf(false) }
    var placesLoading by remember { mutableStateOf(false) }
    // This scope is cancelled when BindSection leaves the composition, which also cancels a reload
    // that loadPlaces started; its finally block still runs.
    val scope = rememberCoroutineScope()

    val bindPhase = setup.bindPhase
    val bindError = setup.bindError
    val binding = bindPhase == BindPhase.BINDING

    // While binding, the place the run captured; otherwise the user's pick,
    // falling back to the first place.
    val selected = if (binding) {
        // During a bind only setup.bindPlaceId counts; if that id is not in places, selected is
        // null, the title is empty and the bind row has no action.
        places.firstOrNull { it.id == setup.bindPlaceId }
    } else {
        // Example: with places A and B and selectedPlaceId B, B is shown; with a null or unknown
        // id, A; with an empty list, null.
        places.firstOrNull { it.id == selectedPlaceId } ?: places.firstOrNull()
    }

    // Loads the places on resume when none are known yet.
    val currentPlaces by rememberUpdatedState(places)
    // Keyed on Unit, so the effect stays for the whole composition and runs its body on every
    // resume. rememberUpdatedState lets a later resume see the current list rather than the one
    // from the first composition; there is nothing to undo on pause.
    LifecycleResumeEffect(Unit) {
        if (currentPlaces.isEmpty()) loadPlaces(scope, placesLoading, { placesLoading = it }, session)
        onPauseOrDispose {}
    }
    // A refresh that no longer contains the selection falls back to the first
    // place.
    LaunchedEffect(places) {
        // Runs on first composition and on each new list. An initial id that is null or not in the
        // list is replaced by the first place's id, and an empty list sets it to null. Example:
        // selection B, refresh returns A and C, selection becomes A.
        if (places.none { it.id == selectedPlaceId }) {
            selectedPlaceId = places.firstOrNull()?.id
        }
    }

    // Order matters: a bind failure with a message wins. Otherwise, while not bound and the result
    // has a host, the footer explains the bind and names the router, or a fallback when routerName
    // is empty. A FAILED bind with a null error falls through to that case, and once bound there
    // is no footer.
    val footer: (@Composable () -> Unit)? = when {
        bindPhase == BindPhase.FAILED && bindError != null -> {
            { Text(bindError, color = colors.red) }
        }
        result.host.isNotEmpty() && bindPhase != BindPhase.BOUND -> {
            {
                Text(
                    stringResource(
                        R.string.setup_bind_footer,
                        result.routerName.ifEmpty { stringResource(R.string.setup_router_fallback) },
                        result.host,
                    ),
                )
            }
        }
        else -> null
    }

    GroupedSection(
        header = stringResource(R.string.setup_bind_header),
        footer = footer,
    ) {
        // Once bound, only a confirmation is shown, and its wording depends on whether the result
        // carries a tunnelId.
        if (bindPhase == BindPhase.BOUND) {
            row {
                Icon(
                    painter = painterResource(R.drawable.ic_verified),
                    contentDescription = null,
                    tint = colors.green,
                    modifier = Modifier.size(20.dp).align(Alignment.Top),
                )
                Text(
                    stringResource(
                        if (result.tunnelId == null) R.string.setup_bound_no_tunnel
                        else R.string.setup_bound_with_tunnel,
                    ),
                    style = ElbedorTheme.typography.subheadline,
                )
            }
        } else {
            row {
                Icon(
                    painter = painterResource(R.drawable.ic_verified),
                    contentDescription = null,
                    tint = colors.green,
                )
                Text(stringResource(R.string.setup_bind_question), style = ElbedorTheme.typography.subheadline)
            }
            // With no places, exactly one state shows, checked in this order: loading, load error
            // with Retry, or empty with Refresh; both buttons call the same guarded loadPlaces.
            if (places.isEmpty()) {
                if (placesLoading) {
                    row {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            color = colors.secondaryLabel,
                            strokeWidth = 2.dp,
                        )
                        Text(
                            stringResource(R.string.home_places_loading),
                            style = ElbedorTheme.typography.footnote,
                            color = colors.secondaryLabel,
                        )
                    }
                } else if (placesError != null) {
                    row {
                        Text(placesError, style = ElbedorTheme.typography.footnote, color = colors.red)
                    }
                    row(onClick = {
                        loadPlaces(scope, placesLoading, { placesLoading = it }, session)
                    }) {
                        Text(stringResource(R.string.action_retry), color = colors.accent)
                    }
                } else {
                    row {
                        Text(
                            stringResource(R.string.places_empty),
                            style = ElbedorTheme.typography.footnote,
                            color = colors.secondaryLabel,
                        )
                    }
                    row(onClick = {
                        loadPlaces(scope, placesLoading, { placesLoading = it }, session)
                    }) {
                        Text(stringResource(R.string.action_refresh), color = colors.accent)
                    }
                }
            } else {
                // Frozen while binding, so the menu cannot show a different
                // place from the one being bound.
                row(onClick = if (binding) null else { { placeMenuOpen = true } }) {
                    Text(stringResource(R.string.setup_place), modifier = Modifier.weight(1f))
                    Box {
                        Text(
                            selected?.title.orEmpty(),
                            color = colors.secondaryLabel,
                        )
                        // Anchored by the Box around the current title; expanded also checks
                        // binding, so a menu open when a bind starts closes itself.
                        DropdownMenu(
                            expanded = placeMenuOpen && !binding,
                            onDismissRequest = { placeMenuOpen = false },
                            containerColor = colors.secondaryGroupedBackground,
                        ) {
                            // Choosing a place only updates the saved selection; nothing reaches
                            // the runner until the Bind row is tapped.
                            places.forEach { place ->
                                DropdownMenuItem(
                                    text = { Text(place.title, color = colors.label) },
                                    onClick = {
                                        selectedPlaceId = place.id
                                        placeMenuOpen = false
                                    },
                                )
                            }
                        }
                    }
                }
                // Binding is only offered for a selected place and not while a
                // bind is in flight.
                val canBind = selected != null && !binding
                // The handler captures the place selected in this composition and is null exactly
                // when canBind is false.
                val bindAction: (() -> Unit)? = selected?.takeIf { !binding }?.let { place ->
                    { session.routerSetup.bind(place.id) }
                }
                // While binding, the row shows a spinner and its click handler is null.
                row(onClick = bindAction) {
                    if (binding) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            color = colors.secondaryLabel,
                            strokeWidth = 2.dp,
                        )
                        Text(stringResource(R.string.setup_binding), color = colors.tertiaryLabel)
                    } else {
                        Text(
                            stringResource(R.string.setup_bind),
                            color = if (canBind) colors.accent else colors.tertiaryLabel,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Refreshes the place list, holding the flag up for exactly the duration of the
 * call. Checks before setting it, so a repeat tap while loading is a no-op.
 */
private fun loadPlaces(
    scope: CoroutineScope,
    loading: Boolean,
    setLoading: (Boolean) -> Unit,
    session: AppSession,
) {
    // loading is read by the caller at call time, so a resume or tap during a load returns here
    // without a second reload.
    if (loading) return
    setLoading(true)
    // finally clears the flag whether reload returns, throws or is cancelled, so the spinner never
    // stays up after the call ends.
    scope.launch {
        try {
            session.reload()
        } finally {
            setLoading(false)
        }
    }
}
