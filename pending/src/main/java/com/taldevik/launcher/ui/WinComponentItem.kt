/*
 * Draws one auto-chosen component row. It first works out why the component was turned on, then
 * passes that reason, the id's focus requester and the shared dialog state to
 * WinComponentsDialogItems, which draws the item. A reason stored in the selection wins over one
 * built from the turningOn finding, and when neither exists a null reason is passed.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.frontend.WinCompSources
import com.taldevik.launcher.session.WinComponents
import kotlinx.coroutines.CoroutineScope

/**
 * One row of the auto-chosen list: a divider before every row but the first,
 * then the component item together with the reason it was chosen.
 */
internal class WinComponentItem(private val index: Int, private val id: String, private val turningOn: Map<String, WinCompSources.Finding>, private val focusOf: (String) -> FocusRequester, private val selection: MutableState<WinComponents.Selection>, private val all: Map<String, WinComponents.Component>, private val online: Boolean, private val here: Set<String>, private val picks: List<String>, private val coroutine: CoroutineScope, private val context: Context, private val appKey: String, private val game: Library.SteamGame, private val installed: MutableState<Set<String>>, private val failed: MutableState<String?>, private val error: MutableState<String?>, private val repairFailures: State<Map<String, String>>, private val pendingComponents: State<Set<String>>, private val freshInstalled: MutableState<Set<String>>, private val autoDownloading: State<Map<String, WinComponents.Progress>>, private val busyId: MutableState<String?>, private val progress: MutableState<WinComponents.Progress?>, private val reverting: MutableState<Boolean>, private val switchFocused: MutableState<Boolean>, private val catalog: MutableState<Map<String, WinComponents.Component>>) {
    /**
     * Reads selection.value, so any change to the selection recomposes this row and can change its
     * reason.
     */
    @Composable
    operator fun invoke() {
        // All three arguments match Column's defaults, so the divider sits directly above the item
        // and both are aligned to the start.
        Column(
            Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // With three ids, only the second and third rows get a divider, so two are drawn in
            // total.
            if (index > 0) Divider()
            // Prefer the stored auto reason, else build one from the finding
            // that turns this component on.
            val reason = selection.value.auto[id] ?: turningOn[id]?.let { finding ->
                WinComponents.AutoReason(
                    finding.origin.name, listOf(finding.original) + finding.args
                )
            }
            // When built from a finding, the reason uses the origin's name and a list with the
            // original first and the args after it. For example, original "x" with args ["a","b"]
            // gives ["x","a","b"]. The item is constructed fresh on each composition with named
            // arguments, then invoked with the id, the converted reason (still null if there was
            // no reason), and whatever focusOf returns for this id.
            WinComponentsDialogItems(
                all = all, online = online, here = here, picks = picks,
                coroutine = coroutine, context = context, appKey = appKey, game = game,
                installed = installed, failed = failed, error = error,
                repairFailures = repairFailures,
                pendingComponents = pendingComponents,
                freshInstalled = freshInstalled, autoDownloading = autoDownloading,
                busyId = busyId, progress = progress, reverting = reverting,
                switchFocused = switchFocused, selection = selection, catalog = catalog
            ).invoke(id, reason?.autoReason(), focusOf(id))
        }
    }
}
