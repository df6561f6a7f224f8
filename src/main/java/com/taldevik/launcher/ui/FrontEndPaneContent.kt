/*
 * Renders the selected rail page through Pane, adding swipe navigation between rail pages and
 * routing app taps. A swipe finds the current rail key in navigationKeys(state), moves one step,
 * records the direction in PageSwipe.direction and then calls showRailPage without bumping
 * reloads. An app tap launches at once when there are no second-screen displays; otherwise the app
 * is held in appToChooseDisplay for a display choice.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.taldevik.launcher.HomeApp

/** The content pane for the [selected] rail page, plus its swipe and app-launch wiring. */
internal class FrontEndPaneContent(
    private val state: FrontEndState,
    private val actions: FrontEndActions,
    private val page: @Composable () -> Unit,
    private val paneFocus: Modifier,
    private val processSettingsPageVisible: Boolean,
    private val railSelectionNow: State<String>,
    private val showRailPage: (key: String, bumpReloads: Boolean) -> Unit,
    private val selected: MutableState<String>,
    private val requestChildProcessToggle: () -> Unit,
    private val requestWirelessAdbFix: (override: Boolean) -> Unit,
    private val startGuidedPairing: () -> Unit,
    private val appToChooseDisplay: MutableState<HomeApp.LaunchableApp?>,
    ) {
    @Composable
    operator fun invoke() {
        val selectedPage = selected.value
        val paneModifier = Modifier.fillMaxSize().then(paneFocus)
        // Swiping the pane hops to the adjacent rail page (left/right) —
        // blocked inside the process-settings sub-page and while a display-picker is open.
        val swipeAllowed = remember(processSettingsPageVisible) {
            { !processSettingsPageVisible && appToChooseDisplay.value == null }
        }
        // The swipeAllowed lambda above is only rebuilt when processSettingsPageVisible changes,
        // but it reads appToChooseDisplay.value on each call, so it still sees the picker's
        // current state.
        val swipeHop = remember(state, railSelectionNow, showRailPage) {
            { step: Int ->
                val pages = navigationKeys(state)
                // If the current key is not among the pages, indexOf gives -1 and the swipe is
                // ignored. At either end, getOrNull gives null, so nothing happens. For example,
                // with pages [a, b, c], current b and step -1, the pane moves to a.
                val i = pages.indexOf(railSelectionNow.value)
                if (i >= 0) pages.getOrNull(i + step)?.let { next ->
                    PageSwipe.direction = step
                    showRailPage(next, false)
                }
                // The explicit Unit keeps the lambda's result Unit rather than the value of the
                // if-expression.
                Unit
            }
        }
        val pageModifier = paneModifier.pageSwipe(swipeAllowed, onSwipe = swipeHop)
        Pane(
            state = state,
            selected = selectedPage,
            actions = actions,
            page = page,
            pageModifier = pageModifier,
            onSelect = remember(selected) { { key: String -> selected.value = key } },
            onApp = remember(state, actions) {
                {
                    // While an app is held here, swipes stay blocked until the display choice
                    // clears it.
                    app: HomeApp.LaunchableApp ->
                    if (state.secondScreenDisplays.isEmpty()) actions.onAndroidApp(app, null)
                    else appToChooseDisplay.value = app
                }
            },
            requestChildProcessToggle = requestChildProcessToggle,
            requestWirelessAdbFix = requestWirelessAdbFix,
            startGuidedPairing = startGuidedPairing,
        )
    }
}
