/*
 * Builds the in-session drawer sheet: a full-size box holding a column of controls and, drawn on
 * top of it, a stop confirmation. The column runs top to bottom through a toolbar of action pills,
 * an optional achievements row, page bumpers and tabs, glasses sub-tabs on the glasses page, and a
 * scrollable area of page sections. Nearly every action first clears `host.open` so that any open
 * menu closes before the action's callback runs. The caller owns the `MutableState` fields. Layout
 * callbacks write the sheet and stop-button coordinates into them, and the confirmation reads
 * those coordinates to find where it starts. The stop pill and the confirmation share
 * `confirmStop`.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PictureInPictureAlt
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.taldevik.launcher.HomeApp
import com.taldevik.launcher.glasses.GlassesSettings
import com.taldevik.launcher.glasses.GlassesState

/**
 * Takes everything it needs as constructor values and draws through `invoke`. The caller owns and
 * keeps every `MutableState` passed in, so writes made here last across recompositions.
 * `pageScroll` needs an entry for every page that can be current, because the scroll column looks
 * it up with `getValue`, which throws when the key is missing.
 */
internal class SessionDrawerContent(
    private val sheetCoords: MutableState<LayoutCoordinates?>,
    private val docked: Boolean,
    private val palette: Palette,
    private val host: MenuHost,
    private val actions: DrawerActions,
    private val controllerActive: Boolean,
    private val page: SessionDrawerPage,
    private val glassesPages: List<Pair<String, String>>,
    private val glassesTab: String,
    private val focus: DrawerFocus,
    private val selectedGlassesTab: MutableState<String?>,
    private val pageScroll: Map<SessionDrawerPage, ScrollState>,
    private val stopCoords: MutableState<LayoutCoordinates?>,
    private val confirmStop: MutableState<Boolean>,
    private val short: Boolean,
    private val onPageChange: (SessionDrawerPage) -> Unit,
    private val pages: List<SessionDrawerPage>,
    private val advancedEffectsExpanded: MutableState<Boolean>,
    private val glasses: GlassesState,
    private val glassesSettings: GlassesSettings,
    private val colors: ColorScheme,
    private val narrow: Boolean,
    private val androidAppsExpanded: MutableState<Boolean>,
    private val appToChooseDisplay: MutableState<HomeApp.LaunchableApp?>,
) {

    /**
     * Callable as `content()`. It records the sheet's own layout coordinates on every placement so
     * the stop confirmation can later map the stop button into this box's space.
     */
    @Composable
    operator fun invoke() {
        // Fills the host; the sheet's bounds anchor the stop confirmation.
        Box(
            Modifier
                .fillMaxSize()
                .onGloballyPositioned { sheetCoords.value = it },
            contentAlignment = Alignment.TopStart,
        ) {
            // The background is fully opaque when docked and 0.97 alpha when floating. Controller
            // back works in two steps: if a menu is open, it closes only that menu; otherwise it
            // closes the drawer.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(if (docked) palette.background else palette.background.copy(alpha = 0.97f))
                    .blockTouches()
                    .focusGroup()
                    .controllerBack {
                        if (host.open != null) host.open = null else actions.onClose()
                    }
                    .padding(12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Toolbar row.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 44.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Close and screen modes, only when docked.
                    if (docked) {
                        // Clears any open menu before closing, so no menu is left open over a
                        // drawer that is gone.
                        SteamActionPill(
                            stringResource(com.taldevik.launcher.R.string.common_close),
                            Icons.Outlined.Close,
                            focus.track(page, "close"),
                        ) {
                            host.open = null
                            actions.onClose()
                        }
                        Spacer(Modifier.width(4.dp))
                        // The callback passed here only closes the open menu.
                        BottomScreenModes(actions, focus.track(page, "bottom-modes")) {
                            host.open = null
                        }
                    }
                    // The weighted spacer pushes pause, picture-in-picture, Steam and stop to the
                    // end of the row. When not docked, these are the only items in the row.
                    Spacer(Modifier.weight(1f))

                    SteamActionPill(
                        stringResource(com.taldevik.launcher.R.string.stores_dl_pause),
                        Icons.Outlined.Pause,
                        focus.track(page, "pause"),
                    ) {
                        host.open = null
                        actions.onPause()
                    }

                    // Picture-in-picture, only where the session supports it.
                    if (actions.pipSupported) {
                        SteamActionPill(
                            stringResource(com.taldevik.launcher.R.string.pip_title),
                            Icons.Outlined.PictureInPictureAlt,
                            focus.track(page, "pip"),
                        ) {
                            host.open = null
                            actions.onPip()
                        }
                    }
                    // The Steam pair appears only when both callbacks exist. They are still called
                    // with `?.invoke()` because they are read again from `actions` at click time.
                    if (actions.steam && actions.onSteamMenu != null && actions.onQam != null) {
                        // This interaction source is shared by the effect below and the QAM pill,
                        // so the effect sees that pill's press interactions.
                        val pillQamSource = remember { MutableInteractionSource() }
                        val steamMenuShown = remember { mutableStateOf(false) }
                        // Keyed on the remembered source, so the effect starts once each time this
                        // block enters composition and is cancelled when it leaves. It gets
                        // `steamMenuShown`, which it can set.
                        LaunchedEffect(pillQamSource) {
                            pillQamSource.steamMenuEffect(host, actions, steamMenuShown)
                        }
                        SteamActionPill(
                            stringResource(com.taldevik.launcher.R.string.drawer_steam_menu),
                            Icons.Outlined.Home,
                            focus.track(page, "steam"),
                            extraControllerShortcut = "\u29c9",
                        ) {
                            host.open = null
                            actions.onSteamMenu?.invoke()
                        }
                        // A long press always opens QAM. A plain click opens it only if
                        // `steamMenuShown` was not set during that press.
                        SteamActionPill(
                            stringResource(com.taldevik.launcher.R.string.drawer_open_qam),
                            Icons.Outlined.MoreHoriz,
                            focus.track(page, "qam"),
                            interactionSource = pillQamSource,
                            onLongClick = {
                                host.open = null
                                actions.onQam?.invoke()
                            },
                            extraControllerShortcut = "\u2630",
                        ) {
                            host.open = null
                            // When the effect has already marked the Steam menu as shown, this
                            // click opens nothing. The flag is reset either way, so the next plain
                            // click opens QAM again.
                            if (!steamMenuShown.value) actions.onQam?.invoke()
                            steamMenuShown.value = false
                        }
                    }

                    // Stop asks for confirmation first.
                    StopSessionButton(
                        focus.track(page, "stop")
                            .onGloballyPositioned { stopCoords.value = it },
                    ) {
                        // Does not stop the session. It only raises `confirmStop`, and the
                        // confirmation below does the stopping.
                        host.open = null
                        confirmStop.value = true
                    }
                }

                // Achievements row, only when the session offers them.
                actions.onAchievements?.let { onAchievements ->
                    val progress = actions.achievementsProgress
                    // The top gap is 6dp on short layouts and 10dp otherwise.
                    DrawerAchievementsRow(
                        progress,
                        modifier = Modifier
                            .padding(top = if (short) 6.dp else 10.dp)
                            .then(focus.track(page, "achievements")),
                        onClick = {
                            host.open = null
                            onAchievements()
                        },
                    )
                }

                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 6.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    DrawerBumper(
                        "LB",
                        stringResource(com.taldevik.launcher.R.string.drawer_prev_page),
                        focus.track(page, "prev"),
                    ) {
                        host.open = null
                        // Moves to the page that `step` returns for -1 from the current page in
                        // `pages`. The bumper on the other side uses +1.
                        onPageChange(pages.step(page, -1))
                    }
                    // Picking a tab jumps straight to that page through the same `onPageChange`
                    // path the bumpers use.
                    DrawerPageTabs(
                        page = page,
                        pages = pages,
                        modifier = Modifier.weight(1f),
                        enabled = true,
                    ) {
                        host.open = null
                        onPageChange(it)
                    }
                    DrawerBumper(
                        "RB",
                        stringResource(com.taldevik.launcher.R.string.drawer_next_page),
                        focus.track(page, "next"),
                    ) {
                        host.open = null
                        onPageChange(pages.step(page, 1))
                    }
                }

                // The highlighted tab comes from `glassesTab`, but a selection is only written to
                // `selectedGlassesTab`. The tab shown changes only after the caller recomposes
                // this drawer with a new `glassesTab`. Each tab gets a focus key and a test tag
                // built from its key, for example `glasses-tab-x`.
                if (page == SessionDrawerPage.GLASSES) {
                    SegmentedTabs(
                        glassesPages,
                        glassesTab,
                        Modifier.fillMaxWidth().padding(top = 8.dp),
                        { key -> focus.track(page, "glasses-tab-$key").testTag("glasses-tab-$key") },
                        { selectedGlassesTab.value = it },
                    )
                }

                // Each page has its own `ScrollState`, so switching pages keeps every page's
                // scroll position. The weight makes this area take whatever height the rows above
                // leave.
                Column(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(pageScroll.getValue(page)),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Every section on every page sees a minimum chip width of 96dp and compact
                    // settings.
                    CompositionLocalProvider(
                        LocalChipMinWidth provides 96.dp,
                        LocalCompactSettings provides true,
                    ) {
                        // Gets the expansion and display-choice states as `MutableState`, so
                        // changes made inside the sections go straight back to the caller.
                        SessionDrawerSections(
                            page = page,
                            host = host,
                            actions = actions,
                            focus = focus,
                            advancedEffectsExpanded = advancedEffectsExpanded,
                            glassesTab = glassesTab,
                            glasses = glasses,
                            glassesSettings = glassesSettings,
                            colors = colors,
                            narrow = narrow,
                            androidAppsExpanded = androidAppsExpanded,
                            appToChooseDisplay = appToChooseDisplay,
                        )
                    }
                }
            }

            // Delegating with `by` means reads and writes here go straight to the caller's
            // `confirmStop` state.
            var confirmStopAtDrawer by confirmStop
            // Declared after the column inside the box, so it draws above the drawer. `sourceRect`
            // is the stop button's unclipped bounds in the sheet's coordinate space. It is null if
            // either coordinate is missing or detached. Confirming hides the dialog first, then
            // calls `onStopFrom(from)` when it is set, or plain `onStop()` otherwise.
            StopConfirm(
                visible = confirmStopAtDrawer,
                sourceRect = sheetCoords.value?.let { sheet ->
                    stopCoords.value?.takeIf { it.isAttached && sheet.isAttached }
                        ?.let { sheet.localBoundingBoxOf(it, false) }
                },
                controllerActive = controllerActive,
                onDismiss = { confirmStopAtDrawer = false },
                onConfirm = { from ->
                    confirmStopAtDrawer = false
                    val onStopFrom = actions.onStopFrom
                    if (onStopFrom != null) onStopFrom(from) else actions.onStop()
                },
            )
        }
    }
}
