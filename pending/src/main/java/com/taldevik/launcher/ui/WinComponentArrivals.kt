/*
 * Renders the rows of auto-chosen components. For each id in autoIds it builds a WinComponentItem,
 * giving it the id's position and the dialog state, then calls it inside Arrive, which gets the
 * arrived flag. The same state objects are passed to every row, so a write from one row, for
 * example to busyId or installed, is visible to the other rows and to the caller.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.ui.focus.FocusRequester
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.frontend.WinCompSources
import com.taldevik.launcher.session.WinComponents
import kotlinx.coroutines.CoroutineScope

/**
 * Panel content listing the auto-chosen components, each keyed by its id and
 * shown through [Arrive] once the list has arrived.
 */
internal class WinComponentArrivals(private val autoIds: List<String>, private val arrived: MutableState<Boolean>, private val turningOn: Map<String, WinCompSources.Finding>, private val focusOf: (String) -> FocusRequester, private val selection: MutableState<WinComponents.Selection>, private val all: Map<String, WinComponents.Component>, private val online: Boolean, private val here: Set<String>, private val picks: List<String>, private val coroutine: CoroutineScope, private val context: Context, private val appKey: String, private val game: Library.SteamGame, private val installed: MutableState<Set<String>>, private val failed: MutableState<String?>, private val error: MutableState<String?>, private val repairFailures: State<Map<String, String>>, private val pendingComponents: State<Set<String>>, private val freshInstalled: MutableState<Set<String>>, private val autoDownloading: State<Map<String, WinComponents.Progress>>, private val busyId: MutableState<String?>, private val progress: MutableState<WinComponents.Progress?>, private val reverting: MutableState<Boolean>, private val switchFocused: MutableState<Boolean>, private val catalog: MutableState<Map<String, WinComponents.Component>>) {
    /**
     * Reads arrived.value during composition, so changing arrived recomposes every row.
     */
    @Composable
    operator fun invoke(panel: ColumnScope) {
        // The index is the id's position in autoIds, and the row uses it only to skip the divider
        // on the first entry.
        autoIds.forEachIndexed { index, id ->
            key(id) {
                // key(id) ties each row's composition state to its id rather than its slot, so
                // reordering or removing ids does not hand one row's state to another.
                Arrive(arrived.value) {
                    // Arguments are positional and must follow the constructor order exactly.
                    // Several neighbours share a type, such as installed and freshInstalled, or
                    // failed and error, so a swap would still compile.
                    WinComponentItem(
                        index, id, turningOn, focusOf, selection, all, online, here,
                        picks, coroutine, context, appKey, game, installed, failed,
                        error, repairFailures, pendingComponents, freshInstalled,
                        autoDownloading, busyId, progress, reverting, switchFocused,
                        catalog
                    )()
                }
            }
        }
    }
}
