/*
 * Lays out the rows of one tab in a full-size column that scrolls vertically. A State read at
 * focus time decides whether focus may enter the column. The rows composable receives the first
 * string of the tab's pair.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.unit.dp

/** Scrollable sheet body that renders the rows of tab [t]. While [leavingNow] is true, focus cannot enter it. */
internal class LiftHeroTabsContent(
    private val leavingNow: State<Boolean>,
    private val rows: @Composable (String) -> Unit,
    private val tabs: List<Pair<String, String>>,
    private val t: Int,
) {
    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    @Composable
    fun Content() {
        // focusGroup comes after focusProperties, so the enter rule applies to the column as a
        // whole. Padding comes after verticalScroll, so the padding scrolls with the rows.
        Column(
            Modifier.fillMaxSize()
                .focusProperties {
                    // leavingNow is read only when focus tries to enter, so a change made after
                    // composition still applies. Cancel blocks entry, and Default lets the normal
                    // focus search choose a child.
                    enter = { if (leavingNow.value) FocusRequester.Cancel else FocusRequester.Default }
                }
                .focusGroup()
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, end = 16.dp, bottom = 24.dp),
            Arrangement.Top,
            Alignment.Start,
        ) {
            // t must be a valid index into tabs, or this throws IndexOutOfBoundsException.
            rows(tabs[t].first)
        }
    }
}
