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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.platform.LocalTextInputService
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.input.TextInputService
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.HomeApp
import com.taldevik.launcher.core.GlobalSettings
import com.taldevik.launcher.core.PhantomProcessLimit
import com.taldevik.launcher.core.WirelessAdbPairingService
import com.taldevik.launcher.storage.StorageState
import com.taldevik.launcher.stores.StoresState
import kotlinx.coroutines.delay

private const val PAGE_EXIT_MS = 200

private val Shape10 = RoundedCornerShape(10.dp)
val Shape12 = RoundedCornerShape(12.dp)

// Focus targets shared by the front end's panes; null outside the front end.
val LocalFrontFocus = staticCompositionLocalOf<FrontFocus?> { null }

// A stable hue in degrees derived from a name.
fun hueOf(name: String): Float = (name.hashCode().toUInt() % 360u).toFloat()

fun tint(h: Float, s: Float = 0.7f, v: Float = 0.58f): Color = Color.hsv(h, s, v)

/**
 * Later stops sit 32 and 64 degrees on, wrapped at 360, and get darker. For example, h = 340 gives
 * stops at 340, 12 and 44.
 */
fun artBrush(h: Float): Brush = Brush.linearGradient(
    listOf(
        tint(h),
        tint((32f + h) % 360f, 0.65f, 0.3f),
        tint((h + 64f) % 360f, 0.6f, 0.14f)
    )
)

// Fades and slides the content in once, delayed by its index.
@Composable
fun Rise(index: Int, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val state = remember { MutableTransitionState(false) }
    // The state starts false, so the first composition animates. Later sets are no-ops.
    state.targetState = true
    // For example, index 3 starts 180 ms late.
    val delayMs = index * 60
    AnimatedVisibility(
        visibleState = state,
        modifier = modifier,
        enter = fadeIn(Motion.tw(450, delayMs)) + slideInVertically(Motion.tw(450, delayMs)) { it / 3 },
        exit = fadeOut(Motion.tw(120)),
        label = "rise"
    ) {
        content()
    }
}

// Stagger the entrance of one tile.
@Composable
private fun Modifier.staggerIn(index: Int): Modifier {
    val appear = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        // Runs once per entry into composition; index 4 starts 120 ms late.
        appear.animateTo(1f, Motion.tw(360, index * 30))
    }
    return graphicsLayer {
        alpha = appear.value
        // The tile starts 10 dp below its place and rises as it fades in.
        translationY = (1f - appear.value) * 10.dp.toPx()
    }
}

// One bright sweep across the content each time the trigger turns on.
@Composable
fun Modifier.shine(active: Boolean, strength: Float = .22f): Modifier {
    val sweep = remember { Animatable(-1f) }
    LaunchedEffect(active) {
        if (!active) return@LaunchedEffect
        // Snapping back first makes a new trigger restart the sweep instead of resuming from where
        // it stopped.
        sweep.snapTo(-1f)
        sweep.animateTo(1f, Motion.tw(800))
    }
    return drawWithContent {
        drawContent()
        val p = sweep.value
        // Nothing is drawn at rest (-1) or after the sweep ends (1), so an idle tile costs only
        // drawContent.
        if (p > -1f && p < 1f) {
            val w = size.width
            // The band centre runs from -0.4 of the width at p = -1 to 1.4 at p = 1. With the band
            // 0.35 wide on each side, it starts and ends fully outside the content; on a 100 px
            // tile it travels from -75..-5 px to 105..175 px.
            val mid = .5f * w + p * w * .9f
            val band = w * .35f
            drawRect(
                Brush.linearGradient(
                    listOf(Color.Transparent, Color.White.copy(alpha = strength), Color.Transparent),
                    start = Offset(mid - band, 0f), end = Offset(mid + band, size.height)
                )
            )
        }
    }
}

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
fun Modifier.firstTile(): Modifier {
    val focus = LocalFrontFocus.current ?: return this
    DisposableEffect(Unit) {
        // This is a count, not a flag, because several tiles can call firstTile at once. Down
        // leads to the tile only while at least one is attached.
        focus.firstTileAttached = focus.firstTileAttached + 1
        onDispose { focus.firstTileAttached = focus.firstTileAttached - 1 }
    }
    return focusRequester(focus.firstTile)
}

// Registers a focus target for the pane item and remembers it as the last focused one.
@Composable
fun Modifier.paneItem(id: String): Modifier {
    val focus = LocalFrontFocus.current ?: return this
    // getOrPut keeps one requester per id, so an item that leaves and comes back gets the same
    // requester as before.
    val requester = remember(id) { focus.items.getOrPut(id) { FocusRequester() } }
    DisposableEffect(id) {
        focus.attached[id] = (focus.attached[id] ?: 0) + 1
        onDispose {
            // A missing entry counts as 1 so it is removed rather than going negative. The entry
            // is dropped at zero, so a key is present only while some item with that id is
            // attached.
            val left = (focus.attached[id] ?: 1) - 1
            if (left > 0) focus.attached[id] = left else focus.attached.remove(id)
        }
    }
    return focusRequester(requester).onFocusChanged {
        if (it.isFocused) focus.last = id
    }
}

// Requests focus on the target once per frame, for up to 30 frames, until done reports true.
suspend fun focusWithinFrames(done: () -> Boolean, target: () -> FocusRequester) {
    repeat(30) {
        // Each attempt waits a frame so newly composed targets can attach. Thirty frames is about
        // half a second at 60 Hz.
        withFrameNanos { }
        if (done()) return
        // requestFocus can throw if the requester is not attached yet. done() is checked again
        // because a request that returns normally may still not land.
        if (runCatching { target().requestFocus() }.isSuccess && done()) return
    }
}

// Requests focus on the target once per frame, for up to 30 frames, until a request goes through.
suspend fun focusSoon(target: () -> FocusRequester) {
    repeat(30) {
        withFrameNanos { }
        if (runCatching { target().requestFocus() }.isSuccess) return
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
private fun FrontEndScreenBody(
    s: FrontEndState,
    a: FrontEndActions,
    page: (@Composable () -> Unit)?,
    focus: FrontFocus
) {
    // The initial page depends on shortcutPicker, and it survives configuration changes.
    var selected by rememberSaveable {
        mutableStateOf(
            if (s.shortcutPicker) "games" else "steam"
        )
    }
    // The shortcut picker always lands on the games page.
    LaunchedEffect(s.shortcutPicker) {
        if (s.shortcutPicker) selected = "games"
    }
    LaunchedEffect(s.navigate) {
        val key = s.navigate ?: return@LaunchedEffect
        when (key) {
            "setup:integration" -> {
                SetupTabs.openOverview = true
                selected = "setup"
            }
            "stores:downloads" -> {
                StoresState.openDownloads = true
                selected = "stores"
            }
            "components" -> a.onComponents(true)
            "setup:launcher" -> {
                SetupTabs.openLauncher = true
                selected = "setup"
            }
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
    var showDisplayPick by rememberSaveable { mutableStateOf(false) }
    // What to do once a display has been picked.
    var pairAfterPick by rememberSaveable { mutableStateOf(false) }
    var guideAfterPick by rememberSaveable { mutableStateOf(false) }
    var notifyPromptMode by rememberSaveable { mutableStateOf(false) }
    var pendingApp by remember { mutableStateOf<HomeApp.LaunchableApp?>(null) }
    val colors = MaterialTheme.colorScheme
    val palette = LocalPalette.current
    val context = LocalContext.current
    val gate = s.showPhantomGate && PhantomProcessLimit.blocksSteam(s.phantomProcessStatus)
    // While the gate or either prompt is up, the Back handlers here stay disabled.
    val blocked = gate || showNotifyPrompt || showDisplayPick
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
    var liftingLimit by remember { mutableStateOf(false) }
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
    // Motion is refreshed once each time this body enters composition.
    remember {
        Motion.refresh(context)
        true
    }
    // The rail entry this screen belongs to.
    val parent =
        Hops.origin?.takeIf { s.pageKey == it.page }?.dest ?: when {
            s.pageKey == "performance" -> "steam"
            s.pageKey == "controller-mapping" -> "setup"
            selected.startsWith("app:") -> "games"
            selected.startsWith("emu:") || selected.startsWith("rom:") ||
                selected.startsWith("user:") || selected == "store" -> "desktop"
            else -> s.pageKey ?: selected
        }
    // The focus effect reads the current parent even though its keys started it with an older
    // value.
    val latestParent by rememberUpdatedState(parent)
    // Counts rail entries opened with focus moved into them.
    var railOpens by remember { mutableStateOf(0) }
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
        // Storage requests open the setup page with focus moved into it.
        if (StorageState.openPending) showRailPage("setup", true)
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
    var hasFocus by remember { mutableStateOf(false) }
    // Focus target for the dual-screen case, where the page itself takes focus instead of the
    // rail.
    val dualPane = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current

    // Tries once per frame, for up to 30 frames, to get focus into the screen.
    suspend fun focusDualPane() {
        // If the pane requester fails, moving focus down is tried as a fallback. hasFocus is
        // checked after each step so the loop stops once focus arrives.
        repeat(30) {
            withFrameNanos { }
            if (hasFocus) return
            runCatching { dualPane.requestFocus() }
            if (hasFocus) return
            focusManager.moveFocus(FocusDirection.Down)
            if (hasFocus) return
        }
    }

    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(colors.background)
            .windowInsetsPadding(
                if (s.launcherFullscreen) WindowInsets.displayCutout
                else WindowInsets.systemBars
            )
            .onFocusChanged { hasFocus = it.hasFocus }
    ) {
        // This reruns when the parent changes, on every enterRail and when the window regains
        // focus. Without window focus no request is made.
        LaunchedEffect(parent, railOpens, windowInfo.isWindowFocused) {
            if (!windowInfo.isWindowFocused) return@LaunchedEffect
            if (s.dualScreen) focusDualPane() else focusSoon { focus.railFor(latestParent) }
        }
        Box(Modifier.fillMaxSize().focusRequester(dualPane)) {
            if (s.pageKey != null && page != null) page()
        }
    }
    // Back that no other handler takes moves focus back onto the rail.
    val handledElsewhere = (s.pageKey != null && page != null) ||
        (s.pageKey == null && Hops.origin?.page == selected) ||
        selected.startsWith("emu:") || selected.startsWith("rom:") ||
        selected.startsWith("user:") || selected == "store"
    // This stays disabled whenever one of the other Back handlers above would take the press.
    BackHandler(!blocked && !handledElsewhere) {
        // Leaving touch mode first lets the rail take focus and show it.
        if (inputModeManager.inputMode != InputMode.Keyboard) {
            inputModeManager.requestInputMode(InputMode.Keyboard)
        }
        // The rail requester may not be attached, so a failed request is ignored.
        runCatching { focus.railFor(parent).requestFocus() }
    }
}
