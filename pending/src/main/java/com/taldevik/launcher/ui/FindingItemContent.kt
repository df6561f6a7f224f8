/*
 * Draws one row of a findings list: a divider unless the row is the first, then an Item for the
 * finding's id. Most constructor fields are forwarded to Item unchanged and share the caller's
 * state holders; only the reason text and the focus entry are worked out here, from finding and
 * from focusOf applied to id.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.FocusRequester
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.frontend.WinCompSources
import com.taldevik.launcher.session.WinComponents
import kotlinx.coroutines.CoroutineScope

/**
 * index only decides whether a divider is drawn; id is both passed to Item and used to look up the
 * focus entry.
 */
private class FindingItemContent(
    val index: Int,
    val id: String,
    val finding: WinCompSources.Finding,
    val focusOf: (String) -> FocusRequester,
    val all: Map<String, WinComponents.Component>,
    val online: Boolean,
    val here: Set<String>,
    val picks: List<String>,
    val coroutine: CoroutineScope,
    val context: Context,
    val appKey: String,
    val game: Library.SteamGame,
    val installed: MutableState<Set<String>>,
    val failed: MutableState<String?>,
    val error: MutableState<String?>,
    val repairFailures: State<Map<String, String>>,
    val pendingComponents: State<Set<String>>,
    val freshInstalled: MutableState<Set<String>>,
    val autoDownloading: State<Map<String, WinComponents.Progress>>,
    val busyId: MutableState<String?>,
    val progress: MutableState<WinComponents.Progress?>,
    val reverting: MutableState<Boolean>,
    val switchFocused: MutableState<Boolean>,
    val selection: MutableState<WinComponents.Selection>,
    val catalog: MutableState<Map<String, WinComponents.Component>?>
) {

    @Composable
    operator fun invoke() {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            // The index test keeps dividers between rows only: for three rows at
                            // indices 0, 1 and 2, rows 1 and 2 get one each and nothing is drawn
                            // above the first.
                            if (index > 0) Divider()
                            // focusOf(id) and findingReason(finding) run on every composition, so
                            // Item gets whatever FocusRequester focusOf returns for this id at
                            // that moment and a reason derived from the current finding.
                            Item(
                                all = all, online = online, here = here, picks = picks,
                                coroutine = coroutine, context = context, appKey = appKey,
                                game = game, installed = installed, failed = failed,
                                error = error, repairFailures = repairFailures,
                                pendingComponents = pendingComponents,
                                freshInstalled = freshInstalled, autoDownloading = autoDownloading,
                                busyId = busyId, progress = progress, reverting = reverting,
                                switchFocused = switchFocused, selection = selection,
                                catalog = catalog, id = id, reason = findingReason(finding),
                                entry = focusOf(id),
                            )
                        }
    }

}
