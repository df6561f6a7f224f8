/*
 * Builds the session drawer sheet in Compose. It has a title bar (close, screen picker, Steam/QAM,
 * Stop), a page-tab row with LB/RB bumpers and optional back headers. Below them the body shows
 * the page-manage list, the agent page or a scrolling page panel. SessionDrawerBody takes every
 * input as a constructor parameter, and many are caller-owned MutableState, so writes here
 * (host.open, managing, confirmStop, savedWidth, the coordinate holders) reach the caller
 * directly. The outer Box records its own layout and the Stop button's so the stop confirmation
 * can be anchored to that button. An undocked sheet also gets a resize handle that persists its
 * width.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.HomeApp
import com.taldevik.launcher.R
import com.taldevik.launcher.glasses.GlassesSettings
import com.taldevik.launcher.glasses.GlassesState
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.session.SessionState
import kotlin.collections.getValue
import kotlin.math.roundToInt

/**
 * Nothing is derived at construction: every field is read while invoke composes, so reading a
 * MutableState's value there makes that composition recompose when the value changes.
 */
internal class SessionDrawerBody(
    private val sheetCoords: MutableState<LayoutCoordinates?>,
    private val docked: Boolean,
    private val palette: Palette,
    private val host: MenuHost,
    private val airPanel: Boolean,
    private val managing: MutableState<Boolean>,
    private val drawerContext: Context,
    private val insideMore: Boolean,
    private val onPageChange: (SessionDrawerPage) -> Unit,
    private val actions: DrawerActions,
    private val sheetWidth: Dp,
    private val minSheet: Dp,
    private val maxSheet: Dp,
    private val widthContext: Context,
    private val focus: DrawerFocus,
    private val page: SessionDrawerPage,
    private val controllerActive: Boolean,
    private val airTriggersShown: MutableState<Boolean>,
    private val releaseSignal: MutableState<Int>,
    private val open: Boolean,
    private val pageScroll: Map<SessionDrawerPage, ScrollState>,
    private val stopCoords: MutableState<LayoutCoordinates?>,
    private val confirmStop: MutableState<Boolean>,
    private val pages: List<SessionDrawerPage>,
    private val glasses: GlassesState,
    private val glassesSettings: GlassesSettings,
    private val appToChooseDisplay: MutableState<HomeApp.LaunchableApp?>,
    private val savedWidth: MutableState<Int?>,
) {
    /**
     * As an operator, a built body is drawn by calling it like a composable, e.g. body().
     */
    @Composable
    operator fun invoke() {
        // The sheet's coordinates go to sheetCoords for StopConfirm's anchor. That anchor stays
        // null unless both sheet and Stop coordinates exist and are attached. Only then are the
        // Stop button's bounds mapped into sheet space with localBoundingBoxOf, unclipped.
        Box(
            Modifier
                .fillMaxSize()
                .onGloballyPositioned { sheetCoords.value = it }
        ) {
        // Undocked, the column starts after DRAWER_HANDLE_STRIP, which leaves room for the resize
        // handle aligned CenterStart in the Box. It is also drawn at 0.97 alpha rather than
        // opaque.
        Column(
            Modifier
                .fillMaxSize()
                .padding(start = if (docked) 0.dp else DRAWER_HANDLE_STRIP)
                .background(
                    if (docked) palette.background
                    else palette.background.copy(alpha = 0.97f)
                )
                .blockTouches()
                .focusGroup()
                .controllerBack {
                // Controller back runs only the first matching case per press: close an open menu,
                // then hide the air-triggers panel, then handle manage mode, then return from a
                // More sub-page, and only after all those close the drawer.
                if (host.open != null) {
                    host.open = null
                } else if (airPanel) {
                    airTriggersShown.value = false
                } else if (managing.value) {
                    // While a page is held in manage mode, back drops it through
                    // DrawerPages.rearrange and increments releaseSignal. ManageDrawerPages
                    // receives that counter and sees a new value on each release. With nothing
                    // held, back leaves manage mode instead.
                    val held = DrawerPages.heldFrom
                    if (held != null) {
                        DrawerPages.rearrange(drawerContext, held)
                        releaseSignal.value++
                    } else {
                        managing.value = false
                    }
                } else if (insideMore) {
                    onPageChange(SessionDrawerPage.MORE)
                } else {
                    actions.onClose()
                }
            }
                .padding(12.dp)
        ) {
            // The picker appears only when at least one second-screen display is listed.
            val showScreenPickerInTitleBar = actions.secondScreenDisplays.isNotEmpty()
            // The threshold depends on the picker. For example, a 480dp sheet with a picker is
            // narrow (under 560dp) and its bar scrolls, while the same sheet without one is wide
            // (at least 408dp).
            val wideTitleBar = sheetWidth >= if (showScreenPickerInTitleBar) 560.dp else 408.dp
            // Close · [screen picker] · menu/Steam/QAM · Stop.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weighted, this row takes whatever width the Stop button leaves. When narrow, it
                // scrolls horizontally instead of squeezing its pills.
                Row(
                    Modifier
                        .weight(1f)
                        .heightIn(min = 44.dp)
                        .then(
                            if (wideTitleBar) {
                                Modifier
                            } else {
                                Modifier.horizontalScroll(rememberScrollState())
                            }
                        ),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    SteamActionPill(
                        stringResource(R.string.common_close),
                        Icons.Outlined.Close,
                        focus.track(page, "close"),
                    ) {
                        // Close first clears any open menu, then calls onDismissScreen when it is
                        // set, otherwise onClose.
                        host.open = null
                        (actions.onDismissScreen ?: actions.onClose)()
                    }
                    if (showScreenPickerInTitleBar) {
                        // On a wide bar the picker's box takes the remaining width; on a narrow
                        // one it wraps its content.
                        Box(
                            if (wideTitleBar) Modifier.weight(1f) else Modifier,
                        ) {
                            ScreenPickerChip(
                                picker = ScreenPicker(
                                    modes = secondScreenModes(
                                        actions.secondScreenNone,
                                        SessionState.deckPad,
                                        actions.dashboardAvailable,
                                        actions.desktopAvailable,
                                    ),
                                    current = actions.secondScreenMode,
                                    onPick = {
                                        host.open = null
                                        actions.onSecondScreenMode(it)
                                    },
                                    onMenu = if (docked) ({
                                        // The picker's menu entry exists only when docked, and
                                        // menuShown follows the same flag.
                                        host.open = null
                                        actions.onSelectMenuMode()
                                    }) else null,
                                    menuShown = docked,
                                ),
                                modifier = focus
                                    .track(page, "screen")
                                    .testTag("drawer-screen-picker"),
                            )
                        }
                    } else if (wideTitleBar) {
                        // Without a picker, this weighted spacer pushes the Steam and QAM pills to
                        // the end of a wide bar.
                        Spacer(Modifier.weight(1f))
                    }
                    // Both Steam and QAM pills need the steam flag and both callbacks; if any one
                    // is missing, neither pill gets an action.
                    val showSteamActions =
                        actions.steam && actions.onSteamMenu != null && actions.onQam != null
                    // Both values are remembered, so the same interaction source and long-hold
                    // flag survive recomposition. The effect below is keyed on that source.
                    val qamInteractionSource = remember { MutableInteractionSource() }
                    val qamLongHeld = remember { mutableStateOf(false) }
                    if (showSteamActions) {
                        // The effect runs only while the Steam actions are shown; once they hide,
                        // the effect leaves composition and its coroutine is cancelled.
                        LaunchedEffect(qamInteractionSource) {
                            SteamInteractionEffect(
                                interactionSource = qamInteractionSource,
                                host = host,
                                actions = actions,
                                longHeld = qamLongHeld,
                            ).run()
                        }
                    }
                    BarActions(
                        menu = null,
                        menuActive = false,
                        steam =
                            if (!showSteamActions) null
                            else {
                                { host.open = null; actions.onSteamMenu?.invoke() }
                            },
                        qam =
                            if (!showSteamActions) null
                            else {
                                {
                                    host.open = null
                                    // When qamLongHeld is true, this click is swallowed instead of
                                    // calling onQam. The flag is then cleared so the next plain
                                    // press works normally.
                                    if (!qamLongHeld.value) actions.onQam?.invoke()
                                    qamLongHeld.value = false
                                }
                            },
                        menuModifier = focus.track(page, "menu"),
                        steamModifier = focus.track(page, "steam"),
                        qamModifier = focus.track(page, "qam"),
                        qamInteractionSource = qamInteractionSource,
                        // The long-focus shortcut is left out when docked.
                        onQamShortcut = if (docked) null else ({
                            // The undocked long-focus shortcut calls onQam directly, without the
                            // long-hold check that the click uses.
                            host.open = null
                            actions.onQam?.invoke()
                        }),
                    )
                }
                // Stop's position is recorded for the confirmation anchor. Clicking only opens the
                // confirmation, and nothing stops until it is confirmed.
                StopSessionButton(
                    modifier = focus.track(page, "stop").onGloballyPositioned {
                        stopCoords.value = it
                    },
                    onClick = { host.open = null; confirmStop.value = true },
                )
            }
            // Page tabs with LB/RB bumpers.
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val showPageTabStrip = true
                // Tabs and bumpers share one strip and one index, so LB and RB move relative to
                // the tab that is shown as selected.
                val pageStrip = pages.strip()
                val currentTabIndex = pages.tabFor(page)
                DrawerBumper(
                    "LB",
                    stringResource(R.string.drawer_prev_page),
                    focus.track(page, "prev"),
                ) {
                    host.open = null
                    // LB steps -1 and RB steps +1 from currentTabIndex; step on the strip picks
                    // the resulting page.
                    onPageChange(pageStrip.step(currentTabIndex, -1))
                }
                DrawerPageTabs(
                    selected = currentTabIndex,
                    pages = pageStrip,
                    modifier = Modifier.weight(1f),
                    selectedRowEnabled = showPageTabStrip,
                ) {
                    host.open = null
                    onPageChange(it)
                }
                DrawerBumper(
                    "RB", stringResource(R.string.drawer_next_page), focus.track(page, "next")
                ) {
                    host.open = null
                    onPageChange(pageStrip.step(currentTabIndex, 1))
                }
            }
            // A page inside More gets a back row that returns to More.
            if (insideMore && !managing.value && !airPanel) {
                // The More back row is hidden in manage mode and under the air-triggers panel,
                // which shows its own header instead.
                DrawerMoreBack(
                    stringResource(page.title),
                    focus.track(page, "more-back"),
                ) {
                    host.open = null
                    onPageChange(SessionDrawerPage.MORE)
                }
            }
            // The air-triggers panel's header, with the page title as its parent.
            if (airPanel && !managing.value) {
                // This header's back hides only the air-triggers panel and leaves the page as it
                // is, matching the controller-back case for airPanel.
                DrawerMoreBack(
                    stringResource(R.string.air_triggers_title),
                    focus.track(page, "air-triggers-back"),
                    parentLabel = stringResource(page.title),
                ) {
                    host.open = null
                    airTriggersShown.value = false
                }
            }
            // Manage mode outranks any page, the agent page comes next, and every other page goes
            // to SessionDrawerPanel. The pages offered for management include the achievements
            // page only when achievementsGame is set.
            if (managing.value) {
                ManageDrawerPages(
                    offeredNow = offeredDrawerPages(actions.achievementsGame != null),
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .padding(start = 14.dp, top = 8.dp, end = 14.dp),
                    releaseSignal = releaseSignal.value,
                ) { managing.value = false }
            } else if (page == SessionDrawerPage.AGENT) {
                // The agent page fills the drawer body.
                AgentPageWithControls(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .padding(start = 14.dp, top = 8.dp, end = 14.dp),
                    focus.track(page, "agent-input"),
                    open,
                    false,
                    true,
                )
            } else {
            // The page body. Chips get a fixed minimum width (see
            // LocalChipMinWidth); the body scrolls vertically.
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(pageScroll.getValue(page))
            ) {
                // pageScroll.getValue above throws NoSuchElementException for a page without an
                // entry, so the map needs every page that reaches this branch. That also gives
                // each page its own scroll position.
                val trackFocus = { key: String -> focus.track(page, key) }
                // Keyed on page, the sections object is rebuilt when the page changes and kept
                // otherwise. Its captured trackFocus therefore always tags keys with the same
                // page.
                val focusPage = remember(page) { DrawerSections(drawerContext, trackFocus) }
                // Inside the panel, chips are at least 96dp wide, settings render compact, and the
                // remembered sections object is available as a local.
                CompositionLocalProvider(
                    LocalChipMinWidth provides 96.dp,
                    LocalCompactSettings provides true,
                    LocalDrawerSections provides focusPage,
                ) {
                    // The panel gets both the per-page tagging lambda and the raw DrawerFocus.
                    SessionDrawerPanel(
                        sheetWidth = sheetWidth,
                        page = page,
                        actions = actions,
                        airPanel = airPanel,
                        host = host,
                        focus = trackFocus,
                        controllerActive = controllerActive,
                        glasses = glasses,
                        glassesSettings = glassesSettings,
                        pages = pages,
                        onPageChange = onPageChange,
                        managing = managing,
                        airTriggersShown = airTriggersShown,
                        appToChooseDisplay = appToChooseDisplay,
                        drawerFocus = focus,
                    )
                }
            }
            }
        }
        if (!docked) {
            // Only a floating sheet can be resized. While dragging, the width is rounded to whole
            // dp into savedWidth, e.g. 412.6dp becomes 413.
            DrawerResizeHandle(
                current = sheetWidth,
                minimum = minSheet,
                maximum = maxSheet,
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .then(focus.track(page, "resize")),
                onWidth = { savedWidth.value = it.value.roundToInt() },
                onCommit = {
                    savedWidth.value?.let {
                        // The width is saved to prefs only on commit; if no drag reported a width,
                        // savedWidth is null and nothing is written.
                        SessionPrefs.setDrawerWidthDp(widthContext, it)
                    }
                },
            )
        }
        // Stop confirmation, anchored to the Stop button.
        StopConfirm(
            show = confirmStop.value,
            anchor = sheetCoords.value?.let { sheet ->
                stopCoords.value
                    ?.takeIf { sheet.isAttached && it.isAttached }
                    ?.let { sheet.localBoundingBoxOf(it, false) }
            },
            controllerActive = controllerActive,
            onDismiss = { confirmStop.value = false },
        ) { hold ->
            confirmStop.value = false
            // Confirming hides the dialog first, then calls onStopFrom with the hold value, or
            // onStop when onStopFrom is absent.
            actions.onStopFrom?.invoke(hold) ?: actions.onStop()
        }
        } // Box
    }
}

/**
 * The agent page inside the drawer: [inputFocus] tags it for drawer focus, [visible] is whether
 * the drawer is open, and [empty] and [inline] are passed to [AgentPage].
 */
@Composable
internal fun AgentPageWithControls(
    modifier: Modifier,
    inputFocus: Modifier,
    visible: Boolean,
    empty: Boolean,
    inline: Boolean,
) {
    // The caller's modifier comes first and the focus tag is chained after it. AgentPage fills the
    // box and gets null for its second argument.
    Box(modifier.then(inputFocus)) {
        AgentPage(Modifier.fillMaxSize(), null, visible, empty, inline)
    }
}
