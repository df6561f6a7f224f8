package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.taldevik.launcher.HomeApp

/** Draws the content pane that holds the selected rail page, with swipe
 * navigation between rail pages. */
@Composable
internal fun PaneContent(
	paneFocus: Modifier,
	processSettingsPageVisible: Boolean,
	bottomNavigation: Boolean,
	state: FrontEndState,
	railSelectionNow: State<String>,
	showRailPage: (String, Boolean) -> Unit,
	actions: FrontEndActions,
	page: @Composable () -> Unit,
	selectedState: MutableState<String>,
	requestChildProcessToggle: () -> Unit,
	startGuidedPairing: (Boolean) -> Unit,
	appToChooseDisplay: MutableState<HomeApp.LaunchableApp?>,
) {
	// The selected page is read once here; the swipe handler reads railSelectionNow when it runs.
	val selectedPage = selectedState.value
	// Swiping is off while the process settings page is shown or a display choice is pending.
	val paneModifier =
		Modifier.fillMaxSize().then(paneFocus).pageSwipe(
				{ !processSettingsPageVisible && appToChooseDisplay.value == null },
				{ !bottomNavigation },
			) { direction ->
				val entries = navigationKeys(state)
				// A selection that isn't a navigation entry gives -1, so the swipe is ignored.
				val index = entries.indexOf(railSelectionNow.value)
				if (index < 0) return@pageSwipe
				// Stepping past the first or last entry gives null, so swiping stops at the ends
				// with no wrap-around.
				val next = entries.getOrNull(index + direction) ?: return@pageSwipe
				// Remember which way the swipe went before showing the next page.
				PageSwipe.direction = direction
				showRailPage(next, false)
			}

	Pane(
		state,
		selectedPage,
		actions,
		page,
		paneModifier,
		{ key -> selectedState.value = key },
		{ app ->
			// With no other display to choose from, launch right away;
			// otherwise ask which display to use.
			if (state.secondScreenDisplays.isEmpty() && state.ownScreen == null) {
				actions.onAndroidApp(app, null)
			} else {
				appToChooseDisplay.value = app
			}
		},
		requestChildProcessToggle,
		startGuidedPairing,
		{ startGuidedPairing(false) },
	)
}
