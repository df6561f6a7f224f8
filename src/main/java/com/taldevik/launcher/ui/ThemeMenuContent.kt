/*
 * Lists every theme as a menu item and marks the one whose id matches the current theme as
 * selected. Choosing an item applies that theme and closes the menu by clearing the shared
 * MenuHost.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource

// 主题菜单条目：第一项接收菜单的初始焦点。
internal class ThemeMenuContent(
    private val state: FrontEndState,
    private val actions: FrontEndActions,
    private val host: MenuHost,
) {
    @Composable
    operator fun invoke(scope: ColumnScope, firstItemFocus: FocusRequester) {
        Themes.all.forEachIndexed { i, p ->
            val name = stringResource(p.label)
            val selected = state.theme == p.id
            // Only index 0 gets firstItemFocus, so initial focus lands on the first theme in
            // Themes.all whichever theme is selected. The theme is applied before host.open is
            // cleared.
            MenuItem(name, selected = selected, focusRequester = if (i == 0) firstItemFocus else null, onClick = {
                actions.onTheme(p.id)
                host.open = null
            })
        }
    }
}
