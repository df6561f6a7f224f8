package com.taldevik.launcher.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.platform.LocalTextInputService
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.TextInputService
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.HomeApp
import com.taldevik.launcher.R
import com.taldevik.launcher.core.GlobalSettings
import com.taldevik.launcher.core.PhantomProcessLimit
import com.taldevik.launcher.core.WirelessAdbPairingService
import com.taldevik.launcher.storage.StorageState
import com.taldevik.launcher.stores.StoresState
import kotlinx.coroutines.delay

private const val PAGE_EXIT_MS = 200

private val Shape10 = RoundedCornerShape(10.dp)
// Pressing down moves onto the first tile while one is attached; ignored inside a sheet.
@Composable
fun Modifier.downToFirstTile(): Modifier {
    // Inside a sheet, down keeps its normal target.
    if (LocalSheetBeat.current != null) return this
    val focus = LocalFrontFocus.current ?: return this
    return focusProperties {
        // FocusRequester.Default leaves down to normal traversal when no first tile is attached.
        down = if (focus.firstTileAttached > 0) focus.firstTile else FocusRequester.Default
    }
}

@Composable
fun FrontEndScreen(
    s: FrontEndState,
    a: FrontEndActions,
    page: (@Composable () -> Unit)? = null
) {
    val frontFocus = remember { FrontFocus() }
    val textInput = LocalTextInputService.current
    // Remembered per platform service, so the wrapper is rebuilt only when that service changes;
    // it is null when there is none.
    val bottomTextInput = remember(textInput) { textInput?.let { TextInputService(BottomScreenTextInput(it)) } }
    // On dual screens, text fields type through the bottom screen's input service.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        CompositionLocalProvider(
            LocalFrontFocus provides frontFocus,
            LocalNarrowPane provides (maxWidth < NarrowPaneWidth),
            LocalTextInputService provides if (s.dualScreen) bottomTextInput else textInput,
            LocalBottomTyping provides s.dualScreen
        ) {
            FrontEndScreenBody(s, a, page, frontFocus)
        }
    }
}

@Composable
internal fun FrontEndScreenBody(
    s: FrontEndState,
    a: FrontEndActions,
    page: (@Composable () -> Unit)?,
    focus: FrontFocus
) {
    // The initial page depends on shortcutPicker, and it survives configuration changes.
    val selectedState = rememberSaveable {
        mutableStateOf(
            if (s.shortcutPicker) "games" else "steam"
        )
    }
    var selected by selectedState
    // The shortcut picker always lands on the games page.
    LaunchedEffect(s.shortcutPicker) {
        if (s.shortcutPicker) selected = "games"
    }
    LaunchedEffect(s.navigate) {
        val key = s.navigate ?: return@LaunchedEffect
        when (key) {
            "setup:integration" -> {
                SetupTabs.openSection = SettingsSection.OVERVIEW
                selected = "setup"
            }
            "stores:downloads" -> {
                StoresState.openDownloads = true
                selected = "stores"
            }
            "components" -> a.onComponents(true)
            "setup:launcher" -> {
                SetupTabs.openSection = SettingsSection.LAUNCHER
                selected = "setup"
            }
            // File sync has its own rail page rather than a Setup section.
            "setup:sync" -> selected = "sync"
            else -> selected = key
        }
        // The request is reported handled after the switch, including for keys that only set
        // flags.
        a.onNavigated()
    }
    // A pending game request opens the stores page.
    LaunchedEffect(StoresState.openGameRequest) {
        if (StoresState.openGameRequest != null) selected = "stores"
    }
    var showNotifyPrompt by rememberSaveable { mutableStateOf(false) }
    val showDisplayPickState = rememberSaveable { mutableStateOf(false) }
    var showDisplayPick by showDisplayPickState
    // What to do once a display has been picked.
    val pairAfterPickState = rememberSaveable { mutableStateOf(false) }
    var pairAfterPick by pairAfterPickState
    val guideAfterPickState = rememberSaveable { mutableStateOf(false) }
    var guideAfterPick by guideAfterPickState
    var notifyPromptMode by rememberSaveable { mutableStateOf(false) }
    // An Android app waiting for its display to be picked.
    val pendingApp = remember { mutableStateOf<HomeApp.LaunchableApp?>(null) }
    // The Wireless ADB fix page, and whether it should leave child processes on.
    val showWirelessAdbFix = rememberSaveable { mutableStateOf(false) }
    val wirelessAdbDesiredEnabled = rememberSaveable { mutableStateOf(false) }
    val colors = MaterialTheme.colorScheme
    val palette = LocalPalette.current
    val context = LocalContext.current
    val gate = s.showPhantomGate && PhantomProcessLimit.blocksSteam(s.phantomProcessStatus)
    // While the gate or either prompt is up, the Back handlers here stay disabled.
    val blocked = gate || showNotifyPrompt || showDisplayPick || showWirelessAdbFix.value
    // Clearing both flags makes a later pick go straight to developer options.
    val openDevOptions: () -> Unit = {
        pairAfterPick = false
        guideAfterPick = false
        if (s.secondScreenDisplays.isEmpty()) {
            a.onOpenDeveloperOptions(null)
        } else {
            showDisplayPick = true
        }
    }
    // The guide is asked for whenever pairing was not requested alone. Developer options open when
    // neither flag is set or onStartPairingGuide returns false. Both flags are cleared afterwards
    // so the next pick starts fresh.
    val onDisplayPicked: (Int?) -> Unit = { display ->
        if (pairAfterPick) a.onStartWirelessAdbPairing()
        if ((!pairAfterPick && !guideAfterPick) || !a.onStartPairingGuide(display, guideAfterPick)) {
            a.onOpenDeveloperOptions(display)
        }
        pairAfterPick = false
        guideAfterPick = false
    }
    // Without developer options on, the toggle guide runs first.
    val startDevToggle: () -> Unit = {
        if (PhantomProcessLimit.hasDeveloperToggle() && !GlobalSettings.developerOptionsOn(context)) {
            pairAfterPick = false
            guideAfterPick = true
            if (s.secondScreenDisplays.isEmpty()) {
                onDisplayPicked(null)
            } else {
                showDisplayPick = true
            }
        } else {
            openDevOptions()
        }
    }
    // Pairing needs notifications; without them the prompt is shown instead.
    val startPairing: () -> Unit = {
        if (!WirelessAdbPairingService.notificationsEnabled(context)) {
            notifyPromptMode = false
            showNotifyPrompt = true
        } else {
            pairAfterPick = true
            if (s.secondScreenDisplays.isEmpty()) {
                onDisplayPicked(null)
            } else {
                showDisplayPick = true
            }
        }
    }
    val liftingLimitState = remember { mutableStateOf(false) }
    var liftingLimit by liftingLimitState
    val liftPhantomLimit: () -> Unit = {
        if (s.adbPaired && GlobalSettings.wirelessDebuggingOn(context)) {
            // While a request is in flight, further presses are ignored. Pairing starts only when
            // the callback gets a non-null result.
            if (!liftingLimit) {
                liftingLimit = true
                a.onSetPhantomProcessLimit(false) { result ->
                    liftingLimit = false
                    if (result != null) startPairing()
                }
            }
        } else {
            startPairing()
        }
    }
    val showNotifyPromptAs: (Boolean) -> Unit = { mode ->
        notifyPromptMode = mode
        showNotifyPrompt = true
    }
    // Both keys feed gate. A change restarts the effect, and it returns at once when the gate is
    // down, which ends the polling.
    LaunchedEffect(s.showPhantomGate, s.phantomProcessStatus) {
        if (!gate) return@LaunchedEffect
        while (true) {
            // Poll the phantom process status while the gate is up.
            delay(2_000)
            a.onRefreshPhantomStatus()
        }
    }
    // Back inside a sub-page returns to the page list.
    BackHandler(!blocked && s.pageKey != null && page != null) {
        // When Hops.back returns false, the page is left through onPageBack directly.
        if (!Hops.back(a.onPageBack)) a.onPageBack()
    }
    LaunchedEffect(s.pageKey, selected) {
        // Hop state is forgotten for whatever page or selection is now shown.
        Hops.forget(s.pageKey ?: selected)
    }
    // Back on a page reached by a hop returns to the rail it came from.
    BackHandler(!blocked && s.pageKey == null && Hops.origin?.page == selected) {
        Hops.origin?.rail?.let { rail ->
            Hops.back { selected = rail }
        }
    }
    val density = LocalDensity.current.density
    // This runs in composition only when density changes; the stored value is unused.
    remember(density) {
        Hops.density = density
        true
    }
    // Back from a ROM list returns to its emulator; from other desktop items, to the desktop.
    BackHandler(
        !blocked && (s.pageKey == null || page == null) &&
            (selected.startsWith("emu:") || selected.startsWith("rom:") ||
                selected.startsWith("user:") || selected == "store")
    ) {
        // A ROM list returns to the emulator named by its first segment. For example, "rom:x:y"
        // becomes "emu:x".
        selected = if (selected.startsWith("rom:")) {
            "emu:" + selected.removePrefix("rom:").substringBefore(':')
        } else {
            "desktop"
        }
    }
    LaunchedEffect(s.isHomeApp) {
        // The Android apps page falls back to steam when this launcher is not the home app.
        if (!s.isHomeApp && selected == "android-apps") selected = "steam"
    }
    // Keyed on emptiness, so this runs only when the list turns empty or non-empty.
    LaunchedEffect(s.steamGames.isEmpty()) {
        if (s.steamGames.isEmpty() && selected.startsWith("app:") &&
            GameRef.parse(selected).appId != null
        ) {
            selected = "games"
        }
    }
    // Motion is refreshed each time this body enters composition and when the Animations switch changes.
    remember(s.animationsEnabled) {
        Motion.refresh(context)
        true
    }
    // The rail entry this screen belongs to; a page not on the bar belongs to MORE.
    val parent =
        Hops.origin?.takeIf { s.pageKey == it.page }?.dest ?: when {
            s.pageKey == "performance" -> "steam"
            s.pageKey == "controller-mapping" -> "setup"
            s.pageKey == "files" || s.pageKey == "roms" -> "desktop"
            selected.startsWith("app:") -> "games"
            selected.startsWith("emu:") || selected.startsWith("rom:") ||
                selected.startsWith("user:") || selected == "store" -> "desktop"
            else -> s.pageKey ?: selected
        }.let { if (it in navigationKeys(s)) it else NavTabs.MORE }
    // The swipe handler reads the current parent when it runs.
    val latestParent = rememberUpdatedState(parent)
    // Counts rail entries opened with focus moved into them.
    val railOpensState = remember { mutableStateOf(0) }
    var railOpens by railOpensState
    val showRailPage: (String, Boolean) -> Unit = { key, enter ->
        if (key == "components") {
            a.onComponents(enter)
        } else {
            // Leaving the open sub-page and clearing hop state keeps Back from returning to a
            // stale origin.
            if (s.pageKey != null) a.onPageBack()
            Hops.origin = null
            Hops.restore = null
            Hops.sinking = null
            selected = key
        }
    }
    LaunchedEffect(StorageState.openRequests) {
        // Storage requests open the storage page with focus moved into it, once each.
        if (StorageState.openPending) {
            StorageState.openPending = false
            showRailPage("storage", true)
            railOpens++
        }
    }
    // Selecting the entry already shown does nothing, so the current page is not reset.
    val selectRail: (String) -> Unit = { key ->
        if (key != parent) showRailPage(key, false)
    }
    val enterRail: (String) -> Unit = { key ->
        showRailPage(key, true)
        railOpens++
    }
    val inputModeManager = LocalInputModeManager.current
    val windowInfo = LocalWindowInfo.current
    val windowContext = LocalContext.current
    val hasFocusState = remember { mutableStateOf(false) }
    var hasFocus by hasFocusState
    // Focus target for the dual-screen case, where the page itself takes focus instead of the
    // rail.
    val dualPane = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    // A settings-search hit on a tab opens that tab. Focus is let go first (as the second
    // screen's picks do), so the search field leaving hands it to no rail entry.
    LaunchedEffect(RailRequest.key) {
        val key = RailRequest.key ?: return@LaunchedEffect
        RailRequest.key = null
        focusManager.clearFocus(force = true)
        enterRail(key)
    }

    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(colors.background)
            .windowInsetsPadding(
                if (s.launcherFullscreenMode.hidesSystemBars(LocalConfiguration.current.orientation)) WindowInsets.displayCutout
                else WindowInsets.systemBars
            )
            .onFocusChanged { hasFocus = it.hasFocus }
    ) {
        // Rail, pane, the dialogs of the front end and its overlay pages, with the focus effects
        // that move focus between them.
        FrontEndScreenBoxContent(
            processSettingsPageVisible = s.pageKey != null && page != null,
            window = windowInfo,
            inputModeManager = inputModeManager,
            s = s,
            frontFocus = focus,
            focusManager = focusManager,
            railSelection = parent,
            androidContext = windowContext,
            paneRequester = dualPane,
            selected = selectedState,
            onRailSelect = enterRail,
            a = a,
            phantomGateVisible = gate,
            colors = colors,
            showDeveloperDisplayChoice = showDisplayPickState,
            openDeveloperOptionsOn = onDisplayPicked,
            developerChoiceGuided = guideAfterPickState,
            developerChoiceToggle = pairAfterPickState,
            anyFocused = hasFocusState,
            railPicks = railOpensState,
            pal = palette,
            railSelectionNow = latestParent,
            onRailFocus = selectRail,
            page = page ?: {},
            showRailPage = showRailPage,
            requestChildProcessToggle = startDevToggle,
            requestWirelessAdbFix = { enabled ->
                wirelessAdbDesiredEnabled.value = enabled
                showWirelessAdbFix.value = true
            },
            startGuidedPairing = startPairing,
            appToChooseDisplay = pendingApp,
            showWirelessAdbFix = showWirelessAdbFix,
            fixPhantomLimit = liftPhantomLimit,
            applyingSavedPairing = liftingLimitState,
            requestDeveloperOptions = openDevOptions,
            wirelessAdbDesiredEnabled = wirelessAdbDesiredEnabled,
        )(this)
    }
    // The tabs editor the settings search opens (MoreTabs.editing), and the developer tools' UI zoo.
    EditTabsSheet(s, a)
    UiZooSheet()
    // The stores sheet the Library's tune chip and the stores settings step open (ManageStores.open).
    ManageStoresSheet()
    // Pairing asked for with notifications off: the prompt asks for them (the code is typed into one).
    if (showNotifyPrompt) ConfirmDialog(
        stringResource(R.string.gate_title),
        stringResource(R.string.gate_notifications_toast),
        stringResource(R.string.gate_open_dev),
        onConfirm = a.onOpenNotificationSettings,
        onDismiss = { showNotifyPrompt = false },
    )
    // Back that no other handler takes moves focus back onto the rail; in the shortcut picker it
    // is left to the activity, which ends it unanswered (RESULT_CANCELED).
    val handledElsewhere = (s.pageKey != null && page != null) ||
        (s.pageKey == null && Hops.origin?.page == selected) ||
        selected.startsWith("emu:") || selected.startsWith("rom:") ||
        selected.startsWith("user:") || selected == "store" || ManageStores.open || DevPreview.zoo ||
        MoreTabs.editing
    // This stays disabled whenever one of the other Back handlers above would take the press.
    BackHandler(!blocked && !handledElsewhere && !s.shortcutPicker) {
        // Leaving touch mode first lets the rail take focus and show it.
        if (inputModeManager.inputMode != InputMode.Keyboard) {
            inputModeManager.requestInputMode(InputMode.Keyboard)
        }
        // The rail requester may not be attached, so a failed request is ignored.
        runCatching { focus.railFor(parent).requestFocus() }
    }
    // The UI zoo's drawer preview, over everything; last, so its Back handler goes first.
    SessionDrawerPreview(s.secondScreenDisplays)
}
