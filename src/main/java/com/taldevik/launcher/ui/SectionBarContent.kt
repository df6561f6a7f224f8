/*
 * Draws the setup panel's section bar as a search pill wrapping the tab chips, with all state held
 * in MutableState objects owned by the caller. Reading their values here makes the bar recompose
 * whenever the caller or the pill changes them.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

// The setup panel's section bar: the search pill with the tab chips as its content.
internal class SectionBarContent(
    private val queryDelegate: MutableState<String>,
    private val searchingDelegate: MutableState<Boolean>,
    private val keepSearch: () -> Unit,
    private val fromHistoryDelegate: MutableState<Boolean>,
    private val tabs: List<String>,
    private val chipFocus: List<FocusRequester>,
    private val pick: (Int) -> Unit,
    private val tabDelegate: MutableState<Int>,
) {
    @Composable
    operator fun invoke(m: Modifier) {
        val q = queryDelegate.value
        // Closing calls keepSearch before clearing the query, so the text is still in place when
        // it is kept; the pill is told to stay open while the search history has items.
        SettingsPillSearch(
            modifier = m,
            searching = searchingDelegate.value,
            query = q,
            // A typed query is no longer one taken from the history.
            onQuery = {
                queryDelegate.value = it
                fromHistoryDelegate.value = false
            },
            onOpen = { searchingDelegate.value = true },
            onClose = { keepSearch(); searchingDelegate.value = false; queryDelegate.value = "" },
            keepOpen = SettingsSearchHistory.items.isNotEmpty(),
            onSearch = keepSearch,
        ) {
            // The chips only show tabDelegate's value; a pick goes to the caller's pick, which
            // decides how the tab changes.
            SheetChips(
                labels = tabs,
                selected = tabDelegate.value,
                chipFocus = chipFocus,
                onPick = pick,
            )
        }
    }
}
