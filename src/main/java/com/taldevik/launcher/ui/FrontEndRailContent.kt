/*
 * Chooses the front end's rail layout: nothing on dual screens, a bottom bar when bottomNavigation
 * is set, otherwise a full-height side rail.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
internal fun FrontEndRailContent(
    s: FrontEndState,
    bottomNavigation: Boolean, railSelection: String,
    onRailSelect: (String) -> Unit, onRailFocus: (String) -> Unit,
    a: FrontEndActions, railFocus: Modifier,
) {
    // Branch order matters: dualScreen wins even when bottomNavigation is true.
    when {
        // Dual-screen layouts show no rail here.
        s.dualScreen -> Unit
        // Only the side rail gets fillMaxHeight added to railFocus.
        bottomNavigation -> BottomBar(s, railSelection, onRailSelect, onRailFocus, a, railFocus)
        else -> SideRail(s, railSelection, onRailSelect, onRailFocus, a, railFocus.fillMaxHeight())
    }
}
