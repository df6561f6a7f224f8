package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.taldevik.launcher.core.AppLanguage

/**
 * Body of the language anchored menu in [LanguageRow]: a system-default entry (the empty tag)
 * followed by every supported language under its native name. Picking an entry closes the menu.
 */
internal class LanguageRowMenuContent
    (
    private val systemLabel: String,
    private val chosen: String,
    private val host: MenuHost,
    private val onPick: (String) -> Unit,
) {

    @Composable
    operator fun invoke(anchoredMenu: ColumnScope, firstItemFocus: FocusRequester) {
        // The menu is closed before the pick is reported. The empty tag stands for the
        // system default, so this row is selected when chosen is "".
        val onSystem = remember(host, onPick) { { host.open = null; onPick("") } }
        MenuItem(
            systemLabel,
            selected = (chosen == ""),
            focusRequester = firstItemFocus,
            onClick = onSystem,
        )
        for (tag: String in AppLanguage.supported) {
            val title = AppLanguage.nativeName(tag)
            val selected = (chosen == tag)
            // The tag is part of the key, so each row's cached callback reports its own tag
            // even if the supported list changes order.
            val onTag = remember(host, onPick, tag) { { host.open = null; onPick(tag) } }
            MenuItem(title, selected = selected, onClick = onTag)
        }
    }
}
