/*
 * Draws the waiting section of the components dialog as a Compose column, one row per waiting id
 * in list order. The class only holds the dialog's values and state holders and hands the very
 * same holders to every row, so a write made from one row, such as to busyId, progress or
 * selection, is seen by every other row and by the dialog that owns that state.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.session.WinComponents
import kotlinx.coroutines.CoroutineScope

/**
 * Panel content of WinComponentsDialog: one row per waiting id, separated by dividers,
 * without focus requesters.
 */
internal class WaitingListPanel(
    private val waiting: List<String>,
    private val all: Map<String, WinComponents.Component>,
    private val online: Boolean,
    private val here: Set<String>,
    private val picks: List<String>,
    private val coroutine: CoroutineScope,
    private val context: Context,
    private val appKey: String,
    private val game: Library.SteamGame,
    private val installed: MutableState<Set<String>>,
    private val failed: MutableState<String?>,
    private val error: MutableState<String?>,
    private val repairFailures: State<Map<String, String>>,
    private val pendingComponents: State<Set<String>>,
    private val freshInstalled: MutableState<Set<String>>,
    private val autoDownloading: State<Map<String, WinComponents.Progress>>,
    private val busyId: MutableState<String?>,
    private val progress: MutableState<WinComponents.Progress?>,
    private val reverting: MutableState<Boolean>,
    private val switchFocused: MutableState<Boolean>,
    private val selection: MutableState<WinComponents.Selection>,
    private val catalog: MutableState<Map<String, WinComponents.Component>>
) {
    /**
     * Same layout as ItemListPanel, but over the waiting ids; an empty list draws nothing.
     */
    @Composable
    operator fun invoke(
        panelScope: ColumnScope,
    ) {
        // withIndex pairs each id with its position, which the divider check below needs; ids are
        // not filtered, so a duplicate id in waiting draws a duplicate row.
        for ((i, id) in waiting.withIndex()) {
            // A divider goes before every row except the first, so three ids draw row, divider,
            // row, divider, row: two dividers, none above the first row or below the last.
            if (i > 0) {
                Divider()
            }
            // Passes null for the focus requester, so waiting rows never take focus.
            WinComponentsDialogItems(
                all = all, online = online, here = here, picks = picks,
                coroutine = coroutine, context = context, appKey = appKey, game = game,
                installed = installed, failed = failed, error = error,
                repairFailures = repairFailures,
                pendingComponents = pendingComponents,
                freshInstalled = freshInstalled, autoDownloading = autoDownloading,
                busyId = busyId, progress = progress, reverting = reverting,
                switchFocused = switchFocused, selection = selection, catalog = catalog
            ).invoke(id, null, null)
        }
    }
}
