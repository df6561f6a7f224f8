/*
 * Draws the panel's rows: for each id in list it emits a divider before every row except the
 * first, then passes that id, its FocusRequester and all the shared dialog state to invokeItem.
 * The State and MutableState fields are passed through unchanged, so every row reads and writes
 * the same state objects. The whole body is skipped when the composer allows it.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.focus.FocusRequester
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.session.WinComponents
import kotlinx.coroutines.CoroutineScope

/**
 * Panel content of WinComponentsDialog: one row per id in [list], separated by dividers,
 * each row focusable through [focusOf].
 */
internal class ItemListPanel(
    private val list: List<String>,
    private val focusOf: (String) -> FocusRequester,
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
) : Function3<ColumnScope, Composer, Int, Unit> {
    /**
     * Runs on each composition of the panel, and changed decides whether the body may be skipped.
     */
    override fun invoke(
        panelScope: ColumnScope,
        composer: Composer,
        changed: Int
    ) {
        // Skips only when the 16 flag is set, the 1 flag is clear and the composer is skipping:
        // changed 16 masks to 16 and skips, while changed 17 masks to 17 and recomposes.
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // Both the trace start and the matching traceEventEnd are guarded by
            // isTraceInProgress, so they stay paired.
            if (isTraceInProgress()) {
                traceEventStart(1979894923, changed, -1, "com.taldevik.launcher.ui.WinComponentsDialog.<anonymous>.<anonymous>.<anonymous>.<anonymous> (WinComponentsEditor.kt:381)")
            }
            // Fields are read into locals once, and every row receives the same values.
            val list = list
            val all = all
            val online = online
            val here = here
            val picks = picks
            val coroutine = coroutine
            val ctx = context
            val appKey = appKey
            val game = game
            val installed = installed
            val failed = failed
            val error = error
            val repairFailures = repairFailures
            val pendingComponents = pendingComponents
            val freshInstalled = freshInstalled
            val autoDownloading = autoDownloading
            val busyId = busyId
            val progress = progress
            val reverting = reverting
            val switchFocused = switchFocused
            val selection = selection
            val catalog = catalog
            for ((i, id) in list.withIndex()) {
                // The group wraps the optional divider, so each row call keeps the same group
                // layout whether or not a divider is emitted; three ids give two dividers, and an
                // empty list emits nothing.
                composer.startReplaceableGroup(152152456)
                if (i > 0) {
                    Divider(composer, 0)
                }
                composer.endReplaceableGroup()
                // focusOf runs for each row on every composition, so a row keeps its focus target
                // only if focusOf returns the same requester for the same id.
                invokeItem(all, online, here, picks, coroutine, ctx, appKey, game, installed, failed, error, repairFailures, pendingComponents, freshInstalled, autoDownloading, busyId, progress, reverting, switchFocused, selection, catalog, id, null, focusOf(id), composer, 48)
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
