package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.lerp
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.InputModeManager
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.HomeApp
import com.taldevik.launcher.agent.AgentHost
import kotlinx.coroutines.delay

/** Shows a rail section by key, for content deep inside a page. */
val LocalShowSection = staticCompositionLocalOf<(String) -> Unit> { {} }

/**
 * The front end's layout: the rail (side rail, or bottom bar in portrait) and the pane with the
 * selected rail page. [startInRoot] gets this layout's origin in the root, for the flights and
 * steps layers.
 */
@Composable
internal fun FrontEndLayoutContent(
    isPortrait: Boolean,
    s: FrontEndState,
    pal: Palette,
    processSettingsPageVisible: Boolean,
    railSelectionNow: State<String>,
    onRailSelect: (String) -> Unit,
    startInRoot: MutableState<Offset>,
    railSelection: String,
    onRailFocus: (String) -> Unit,
    a: FrontEndActions,
    railFocus: Modifier,
    page: @Composable () -> Unit,
    paneFocus: Modifier,
    showRailPage: (String, Boolean) -> Unit,
    selected: MutableState<String>,
    requestChildProcessToggle: () -> Unit,
    requestWirelessAdbFix: (Boolean) -> Unit,
    startGuidedPairing: () -> Unit,
    appToChooseDisplay: MutableState<HomeApp.LaunchableApp?>,
) {
    LauncherLayout(
        bottomNavigation = isPortrait,
        color = pal.line,
        modifier = Modifier
            .fillMaxSize()
            .onGloballyPositioned { startInRoot.value = it.positionInRoot() },
        navigation = {
            FrontEndRailContent(s, isPortrait, railSelection, onRailSelect, onRailFocus, a, railFocus)
        },
        content = {
            FrontEndPaneContent(
                s, a, page, paneFocus, processSettingsPageVisible, railSelectionNow, showRailPage,
                selected, requestChildProcessToggle, requestWirelessAdbFix, startGuidedPairing,
                appToChooseDisplay,
            )()
        },
    )
}

/**
 * The page dispatcher: a sub-page opened by the host ([FrontEndState.pageKey]) covers the pane;
 * otherwise the rail key [selected] picks the page. Keys whose page is not built yet show nothing.
 */
@Composable
internal fun Pane(
    state: FrontEndState,
    selected: String,
    actions: FrontEndActions,
    page: @Composable () -> Unit,
    pageModifier: Modifier,
    onSelect: (String) -> Unit,
    onApp: (HomeApp.LaunchableApp) -> Unit,
    requestChildProcessToggle: () -> Unit,
    requestWirelessAdbFix: (Boolean) -> Unit,
    startGuidedPairing: () -> Unit,
) {
    if (state.pageKey != null) {
        Box(pageModifier) { page() }
        return
    }
    when {
        selected == "steam" -> SteamHomePage(state, actions, pageModifier)
        selected == "games" || selected == "soundtracks" ||
            selected.startsWith("app:") || selected.startsWith("sound:") ->
            LibraryPage(state, actions, selected, onSelect, pageModifier)
        selected.startsWith("user:") -> UserAppPage(selected.removePrefix("user:"), state, actions, pageModifier)
        selected.startsWith("emu:") -> EmulatorPage(selected.removePrefix("emu:"), state, actions, pageModifier, onSelect)
        selected.startsWith("rom:") -> RomPage(selected.removePrefix("rom:"), state, actions, pageModifier)
        selected == "store" -> FlathubPage(state, actions, pageModifier)
        selected == "desktop" -> DesktopPage(state, actions, pageModifier, onSelect)
        selected == "stores" -> StoresPage(state, actions, pageModifier)
        selected == "downloads" -> DownloadsPage(state, actions, pageModifier)
        selected == "storage" -> StorageTabPage(state, actions, pageModifier)
        selected == "sync" -> SyncTabPage(state, pageModifier)
        selected == "decky" || selected == "boot-movies" -> SteamTabPage(selected, actions, pageModifier)
        selected == NavTabs.MORE -> MorePage(state, actions, onSelect, pageModifier)
        selected == "android-apps" -> AppsPage(state, actions, onApp, pageModifier)
        selected == "agent" -> AgentPage(pageModifier, visible = true, empty = AgentHost.entries.isEmpty())
        selected == "setup" -> SetupPage(state, actions, pageModifier, requestChildProcessToggle, requestWirelessAdbFix, actions.performancePage)
        selected == "updates" -> UpdatesPage(state, actions, pageModifier)
        // "components" opens as the host's sub-page (FrontEndActions.onComponents), shown above
        // through pageKey.
        else -> Unit
    }
}

/**
 * Runs when the host's sub-page changes: a newly opened sub-page takes focus once, at its entry
 * point, in keyboard mode. [paneJustEntered] keeps the page that already took it.
 */
internal suspend fun pageChangeEffect(
    s: FrontEndState,
    frontFocus: FrontFocus,
    processSettingsPageVisible: Boolean,
    inputModeManager: InputModeManager,
    paneJustEntered: MutableState<String?>,
) {
    val key = s.pageKey
    if (key == null) {
        paneJustEntered.value = null
        return
    }
    if (!processSettingsPageVisible || paneJustEntered.value == key) return
    paneJustEntered.value = key
    delay(Motion.ms(200))
    if (inputModeManager.inputMode != InputMode.Keyboard) return
    focusSoon { frontFocus.paneEntry() }
}

/**
 * The flight of a hop: the card that started it ([Hops.sinking]) shrinks into the rail entry of
 * the page it opened. [offset] is this layer's origin in the root.
 */
@Composable
fun FlightsLayer(offset: Offset) {
    val hop = Hops.sinking ?: return
    val progress = remember(hop) { Animatable(0f) }
    val accent = LocalPalette.current.signal
    LaunchedEffect(hop) {
        progress.animateTo(1f, Motion.tw(420))
        if (Hops.sinking === hop) Hops.sinking = null
    }
    val from = hop.bounds.translate(-offset)
    val to = (Hops.railBounds[hop.dest] ?: hop.bounds).translate(-offset)
    Canvas(Modifier.fillMaxSize()) {
        val p = progress.value
        val r = lerp(from, to, p)
        drawRoundRect(
            color = accent,
            topLeft = r.topLeft,
            size = r.size,
            cornerRadius = CornerRadius(12.dp.toPx()),
            alpha = 0.35f * (1f - p),
        )
    }
}
