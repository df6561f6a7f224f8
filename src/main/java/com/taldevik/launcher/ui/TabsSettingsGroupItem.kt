/*
 * Picks what to draw for one settings entry by id: the "|more|" marker yields the divider, and any
 * other id yields a fixed, non-draggable TabRow whose switch reflects and changes the tab's hidden
 * state.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** One tab line, or the More divider line. */
@Composable
fun TabsSettingsGroupItem(
    state: FrontEndState,
    host: MenuHost,
    context: Context,
    tab: String,
    focused: Boolean,
    fraction: Float,
    subtitle: String?,
    modifier: Modifier,
    onFocus: (Boolean) -> Unit,
) {
    if (tab == "|more|") { MoreLine(); return }
    val shown = NavTabs.place(state, tab) != TabPlace.HIDDEN
    // Toggling first closes any open menu, then saves hidden as the inverse of show.
    TabRow(
        id = tab, shown = shown, enabled = NavTabs.hideable(tab),
        dragging = false, offsetY = 0f, keyGrab = null,
        modifier = modifier, onFocus = onFocus,
    ) { show -> host.open = null; NavTabs.setHidden(context, tab, !show) }
}
