package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Draws the rail — the bottom bar with bottom navigation, otherwise the side
 * rail at full height. Nothing is drawn on a dual screen, or while the agent
 * keyboard is open with bottom navigation. */
@Composable
internal fun RailContent(
	state: FrontEndState,
	bottomNavigation: Boolean,
	agentKeyboardOpen: Boolean,
	railSelection: String,
	onRailSelect: (String) -> Unit,
	onRailFocus: (String) -> Unit,
	actions: FrontEndActions,
	railFocus: Modifier,
) {
	// The rail shows only on a single screen, and then always as a side rail; a bottom bar is
	// hidden while the agent keyboard is open.
	if (!state.dualScreen && (!bottomNavigation || !agentKeyboardOpen)) {
		if (bottomNavigation) {
			BottomBar(state, railSelection, onRailSelect, onRailFocus, actions, railFocus)
		} else {
			// The side rail stretches to full height; the bottom bar keeps its own height.
			SideRail(
				state,
				railSelection,
				onRailSelect,
				onRailFocus,
				actions,
				railFocus.fillMaxHeight(),
			)
		}
	}
}
