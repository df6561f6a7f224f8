package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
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
) : Function3<ColumnScope, Composer, Int, Unit> {
    /**
     * Same layout as ItemListPanel, but over the waiting ids; an empty list draws nothing.
     */
    override fun invoke(
        panelScope: ColumnScope,
        composer: Composer,
        changed: Int
    ) {
        // With bit 16 set and bit 1 clear in changed, and the composer allowing it, the body is
        // skipped and the previous rows are kept.
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                // Started only while tracing is active; the matching traceEventEnd below checks
                // the same condition.
                traceEventStart(-321365457, changed, -1, "com.taldevik.launcher.ui.WinComponentsDialog.<anonymous>.<anonymous>.<anonymous>.<anonymous> (WinComponentsEditor.kt:393)")
            }
            val list = waiting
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
                // A replaceable group around the conditional divider keeps each row's slots
                // aligned as the first index changes.
                composer.startReplaceableGroup(152178376)
                if (i > 0) {
                    Divider(composer, 0)
                }
                composer.endReplaceableGroup()
                // Passes null for the focus requester, so waiting rows never take focus; the
                // changed flags are 432 here instead of 48.
                invokeItem(all, online, here, picks, coroutine, ctx, appKey, game, installed, failed, error, repairFailures, pendingComponents, freshInstalled, autoDownloading, busyId, progress, reverting, switchFocused, selection, catalog, id, null, null, composer, 432)
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
