package com.taldevik.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.InputModeManager
import androidx.compose.ui.platform.WindowInfo
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoresState

/** Body of the front-end screen's top [androidx.compose.foundation.layout.BoxWithConstraints]:
 *  wires up focus requesters, side effects, the current-page content, top-level flights/dialogs,
 *  and the overlay pages (phantom gate, Wireless ADB fix, developer display picker). Extracted from
 *  [FrontEndScreenBody].
 */
@OptIn(ExperimentalComposeUiApi::class)
internal class FrontEndScreenBoxContent(
    private val processSettingsPageVisible: Boolean,
    private val window: WindowInfo,
    private val inputModeManager: InputModeManager,
    private val s: FrontEndState,
    private val frontFocus: FrontFocus,
    private val focusManager: FocusManager,
    private val railSelection: String,
    private val androidContext: android.content.Context,
    private val paneRequester: FocusRequester,
    private val selected: MutableState<String>,
    private val onRailSelect: (String) -> Unit,
    private val a: FrontEndActions,
    private val phantomGateVisible: Boolean,
    private val colors: ColorScheme,
    private val showDeveloperDisplayChoice: MutableState<Boolean>,
    private val openDeveloperOptionsOn: (Int?) -> Unit,
    private val developerChoiceGuided: MutableState<Boolean>,
    private val developerChoiceToggle: MutableState<Boolean>,
    private val anyFocused: MutableState<Boolean>,
    private val railPicks: MutableState<Int>,
    private val pal: Palette,
    private val railSelectionNow: State<String>,
    private val onRailFocus: (String) -> Unit,
    private val page: @Composable () -> Unit,
    private val showRailPage: (String, Boolean) -> Unit,
    private val requestChildProcessToggle: () -> Unit,
    private val requestWirelessAdbFix: (Boolean) -> Unit,
    private val startGuidedPairing: () -> Unit,
    private val appToChooseDisplay: MutableState<com.taldevik.launcher.HomeApp.LaunchableApp?>,
    private val showWirelessAdbFix: MutableState<Boolean>,
    private val fixPhantomLimit: () -> Unit,
    private val applyingSavedPairing: MutableState<Boolean>,
    private val requestDeveloperOptions: () -> Unit,
    private val wirelessAdbDesiredEnabled: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        // Square bounds count as landscape, since portrait needs height strictly greater than
        // width.
        val isPortrait = boxScope.maxHeight > boxScope.maxWidth

        LaunchedEffect(processSettingsPageVisible) {
            frontEndScreenPaneFocusEffect(
                processSettingsPageVisible, inputModeManager, s, frontFocus, window, focusManager,
                anyFocused, paneRequester, railSelection
            )
        }
        // Kept across recompositions and handed only to the page-change effect, which is restarted
        // on every page key.
        val paneJustEntered = remember { mutableStateOf<String?>(null) }
        LaunchedEffect(s.pageKey) {
            pageChangeEffect(s, frontFocus, processSettingsPageVisible, inputModeManager, paneJustEntered)
        }
        // A change to any of these three keys cancels the running effect and starts a new one.
        LaunchedEffect(selected.value, s.pageKey, processSettingsPageVisible) {
            restoreFocusAfterPage(
                processSettingsPageVisible = processSettingsPageVisible,
                inputModeManager = inputModeManager,
                frontEndState = s,
                androidContext = androidContext,
                frontFocus = frontFocus,
                anyFocused = anyFocused,
                focusManager = focusManager,
                paneRequester = paneRequester,
                railSelection = railSelection,
            )
        }
        // The effect runs again only when the count changes, so every pick has to change the
        // value.
        LaunchedEffect(railPicks.value) {
            frontEndPaneFocus(
                processSettingsPageVisible, inputModeManager, s, railPicks, frontFocus,
                focusManager, anyFocused, paneRequester
            )
        }

        // Focus groups for the page pane and the rail: on portrait layouts the pane exits
        // downward into the rail, and the rail moves up into the pane.
        val paneFocusModifier = Modifier
            .focusRequester(paneRequester)
            .focusProperties {
                enter = { frontFocus.paneEntry() }
                exit = { direction ->
                    if (!isPortrait || direction != FocusDirection.Down) {
                        // Only Down in portrait is redirected; every other exit falls back to the
                        // default focus search.
                        FocusRequester.Default
                    } else {
                        // In portrait the rail sits below the pane, so moving down leaves the pane
                        // for the rail entry of the current selection.
                        frontFocus.railFor(railSelection)
                    }
                }
            }
            .focusGroup()
        val railFocusModifier = Modifier
            .focusProperties {
                // While the page an intent asked for is still to be shown, focus does not enter the
                // rail: its entry would be the old page's, and taking focus selects that page.
                enter = { if (s.navigate != null) FocusRequester.Cancel else frontFocus.railFor(railSelection) }
                if (isPortrait) {
                    // Only set in portrait; in landscape, Up from the rail uses the default focus
                    // search.
                    up = frontFocus.paneEntry()
                }
            }
            .focusGroup()

        // Read during composition, so a new value restarts the restore effect below.
        val hopTarget = Hops.restore
        LaunchedEffect(hopTarget) {
            restoreFocusFromHop(inputModeManager, frontFocus, selected, anyFocused)
        }

        // Origin shared by the flights and steps layers.
        val startInRoot = remember { mutableStateOf(Offset.Zero) }
        // Published for the second display while on a dual-screen device.
        if (s.dualScreen) {
            DualPanelPublisher(s, railSelection, { key ->
                if (!processSettingsPageVisible) {
                    // Switch to keyboard (focus-driven) input before selecting the rail entry.
                    if (inputModeManager.inputMode != InputMode.Keyboard) {
                        // Focus-driven selection only behaves as expected in keyboard mode, so
                        // touch mode is switched off before anything else runs.
                        inputModeManager.requestInputMode(InputMode.Keyboard)
                    }
                    // Forced so that focus is released even if the focused node would refuse. The
                    // rail effects can then place focus afresh for the new key.
                    focusManager.clearFocus(force = true)
                    // Selection runs last, after the input mode and focus are already settled.
                    // Picks made while the process settings page is showing are dropped.
                    onRailSelect(key)
                }
            }, a)
        }
        // Lets any content below show a section by key.
        CompositionLocalProvider(LocalShowSection provides { selected.value = it }) {
            // Box children draw in order, so everything placed after this content draws above it.
            FrontEndLayoutContent(
                isPortrait, s, pal, processSettingsPageVisible, railSelectionNow, onRailSelect,
                startInRoot, railSelection, onRailFocus, a, railFocusModifier, page, paneFocusModifier,
                showRailPage, selected, requestChildProcessToggle, requestWirelessAdbFix,
                startGuidedPairing, appToChooseDisplay
            )
        }

        // Uses the same origin as the steps layer, which is drawn later and therefore above the
        // dialogs placed between them.
        FlightsLayer(startInRoot.value)

        GamesDialogs(a, s.steamGames)

        // Xbox's install step -- served by the Xbox theme's own surfaces.
        StoreTheme(Store.XBOX) { XboxInstallSteps() }

        // The pending install confirmation takes on the theme of its store.
        StoresState.pendingInstall?.let { pending ->
            StoreTheme(pending.store) { FrontEndScreenInstallWhere(pending)() }
        }
        // The itch picker, themed by the store of the item being picked.
        StoresState.itchPicking?.let { pickerItem ->
            StoreTheme(pickerItem.store) { FrontEndScreenItchPicker(pickerItem)() }
        }
        // The Steam install-location picker, themed by its store.
        StoresState.steamPicking?.let { pickerItem ->
            StoreTheme(pickerItem.store) { FrontEndScreenSteamPicker(pickerItem)() }
        }
        // The Game Jolt build picker, themed by its store.
        StoresState.gameJoltPicking?.let { pickerItem ->
            StoreTheme(pickerItem.store) { FrontEndScreenGameJoltPicker(pickerItem)() }
        }

        // Drawn after the store dialogs, so steps appear over them.
        StepsLayer(startInRoot.value)

        // Pick a display for an Android app on a dual-screen device.
        appToChooseDisplay.value?.let { app ->
            val otherDisplay = s.secondScreenDisplays.firstOrNull()
            // Each action clears the pending app before launching, so the dialog leaves on the
            // next composition. Display 0 is the default display. With no second display,
            // launching on the other one only closes the dialog.
            ChooseAppDisplayDialog(
                app = app,
                secondaryDisplay = otherDisplay,
                onPrimary = { appToChooseDisplay.value = null; a.onAndroidApp(app, 0) },
                onSecondary = { appToChooseDisplay.value = null; otherDisplay?.let { a.onAndroidApp(app, it.id) } },
                onDismiss = { appToChooseDisplay.value = null },
            )
        }

        // Phantom-process gate, unless the Wireless ADB fix page is showing.
        if (phantomGateVisible) {
            // Opaque backdrop so nothing beneath shows through.
            if (!showWirelessAdbFix.value) {
                // While the Wireless ADB fix page is open, the gate is left out rather than drawn
                // beneath it.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(colors.background),
                    contentAlignment = Alignment.TopStart,
                ) {
                    PhantomProcessGatePage(
                        status = s.phantomProcessStatus,
                        showingFlags = applyingSavedPairing.value,
                        onDismiss = a.onDismissPhantomGate,
                        onToggle = requestChildProcessToggle,
                        onFixLimit = fixPhantomLimit,
                        onFixWireless = { requestWirelessAdbFix(false) },
                        onCopyCommand = { a.onCopyPhantomCommand(false) },
                        onOpenNotificationSettings = a.onOpenNotificationSettings,
                    )
                }
            }
        }

        if (showWirelessAdbFix.value) {
            // Placed after the gate, so this opaque page covers the content and the dialogs.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(colors.background),
                contentAlignment = Alignment.TopStart,
            ) {
                WirelessAdbFixPage(
                    onDone = { showWirelessAdbFix.value = false },
                    childProcessEnabled = wirelessAdbDesiredEnabled.value,
                    onOpenDeveloperOptions = requestDeveloperOptions,
                    onPair = a.onWirelessAdbPair,
                    onFindPort = a.onFindWirelessAdbPort,
                    onApply = a.onWirelessAdbApply,
                )
            }
        }

        // Pick which display the developer options open on.
        if (showDeveloperDisplayChoice.value) {
            // A single second screen is labelled as the bottom screen.
            val choices = s.secondScreenDisplays.map { d ->
                d.id to if (s.secondScreenDisplays.size == 1) stringResource(R.string.screen_bottom) else d.label
            }
            // With no second screens the list of choices is empty. Cancel also clears the guided
            // and toggle flags, while choosing a display leaves them set.
            DeveloperDisplayChoiceDialog(
                displays = choices,
                onOpenDefault = {
                    showDeveloperDisplayChoice.value = false
                    openDeveloperOptionsOn(null)
                },
                onChoose = { id ->
                    showDeveloperDisplayChoice.value = false
                    openDeveloperOptionsOn(id)
                },
                onCancel = {
                    showDeveloperDisplayChoice.value = false
                    developerChoiceGuided.value = false
                    developerChoiceToggle.value = false
                },
            )
        }
    }
}
