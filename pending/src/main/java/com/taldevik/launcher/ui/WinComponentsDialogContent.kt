/*
 * Renders the body of the Windows components manager as one vertical column of optional sections:
 * a checking status row, auto-install, recommendations, suggestions, active, all and installers.
 * Each section appears only when its own conditions hold. Content only reads the constructor
 * values and passes the same shared MutableState and State objects to each section's helper, so a
 * change made from one panel's rows is seen by every other panel on the next recomposition. Before
 * the recommended, active and all panels are drawn, firstUsable picks which entry receives that
 * section's FocusRequester. The only state Content writes itself is showWaiting, and because
 * Content is an AnimatedVisibilityScope extension it can only be called inside an
 * AnimatedVisibility content block.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.frontend.WinCompSources
import com.taldevik.launcher.session.WinComponents
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * The body of the Windows components manager, shown inside the dialog's
 * animated visibility block.
 */
internal class WinComponentsDialogContent(
    val checking: Boolean,
    val components: Map<String, WinComponents.Component>?,
    val autoIds: List<String>,
    val recIds: List<WinCompSources.Finding>,
    val recFocus: FocusRequester,
    val recFocusAfterAuto: FocusRequester,
    val gameDir: File?,
    val suggestions: List<WinCompSources.Finding>,
    val active: List<String>,
    val activeFocus: FocusRequester,
    val allIds: List<String>,
    val allFocus: FocusRequester,
    val waiting: List<String>,
    val turningOn: Map<String, WinCompSources.Finding>,
    val installed: MutableState<Set<String>>,
    val arrived: MutableState<Boolean>,
    val selection: MutableState<WinComponents.Selection>,
    val online: Boolean,
    val here: Set<String>,
    val picks: List<String>,
    val coroutine: CoroutineScope,
    val context: Context,
    val appKey: String,
    val game: Library.SteamGame,
    val failed: MutableState<String>,
    val error: MutableState<String>,
    val repairFailures: State<Map<String, String>>,
    val pendingComponents: State<Set<String>>,
    val freshInstalled: MutableState<Set<String>>,
    val autoDownloading: State<Map<String, WinComponents.Progress>>,
    val busyId: MutableState<String?>,
    val progress: MutableState<WinComponents.Progress?>,
    val reverting: MutableState<Boolean>,
    val switchFocused: MutableState<Boolean>,
    val catalog: MutableState<Map<String, WinComponents.Component>>,
    val waitFocus: FocusRequester,
    val showWaiting: MutableState<Boolean>,
) {

    /** Manager body: status line, the auto-install section, the
     *  recommendation panel, the engine suggestions, active/all pickers
     *  and the installers toggle. */
    @Composable
    fun AnimatedVisibilityScope.Content() {
        // A spacing of 14 dp separates every section header, note and panel, so hidden sections
        // leave no gaps.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // This row shows while checking is true, and that same flag also holds back the
            // no-recommendation note further down.
            if (checking) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The 12 dp spinner with a 1.5 dp stroke is sized to sit on the same line as
                    // the small status text.
                    CircularProgressIndicator(
                        modifier = Modifier
                            .padding(start = 2.dp)
                            .size(12.dp),
                        strokeWidth = 1.5.dp,
                    )
                    Small(stringResource(R.string.wincomp_checking))
                }
            }
            // The auto-install section fades and expands in while there are
            // automatic components to show.
            AnimatedVisibility(
                visible = components != null && autoIds.isNotEmpty(),
                enter = fadeIn(Motion.tw(260)) + expandVertically(Motion.tw(260)),
                exit = fadeOut(Motion.tw(180)) + shrinkVertically(Motion.tw(200)),
                label = "autoSection",
            ) {
                // The block stays composed during its exit animation, so components may already be
                // null or autoIds empty when this runs. recFocus goes to this section as well,
                // which is why the recommendation panel below switches requesters while auto ids
                // exist.
                autoSectionContent(turningOn, autoIds, recFocus, components, installed, arrived, selection, online, here, picks, coroutine, context, appKey, game, failed, error, repairFailures, pendingComponents, freshInstalled, autoDownloading, busyId, progress, reverting, switchFocused, catalog)
            }
            // Recommendations need the loaded components map. Otherwise the note appears only if a
            // game directory is known, there are no auto ids and checking has finished. For
            // example, with components loaded, gameDir set, autoIds and recIds empty and checking
            // false, the note shows; with checking true, nothing shows.
            if (components != null && recIds.isNotEmpty()) {
                Section(stringResource(R.string.wincomp_recommended))
                // Focus goes to the first usable recommendation; a different
                // requester is used when the auto section is shown above.
                val recInstall = recIds.map { f -> installable(f.component!!, components) }
                // recInstall holds one installable result per recommended finding, in recIds
                // order, and each finding must carry a non-null component or the map above throws.
                // firstUsable receives this list rather than the raw findings, and uses recFocus
                // only when autoIds is empty so that one requester is never attached in two
                // sections.
                val recPick = firstUsable(components, installed, recInstall, if (autoIds.isEmpty()) recFocus else recFocusAfterAuto)
                Panel {
                    // The panel gets the original findings plus the chosen recPick; recInstall
                    // itself is not passed on.
                    recommendedPanelContent(recIds, components, arrived, recPick, online, here, picks, coroutine, context, appKey, game, installed, failed, error, repairFailures, pendingComponents, freshInstalled, autoDownloading, busyId, progress, reverting, switchFocused, selection, catalog)
                }
            } else if (components != null && gameDir != null && autoIds.isEmpty() && !checking) {
                Small(stringResource(R.string.wincomp_no_recommendation))
            }
            // Suggestions do not depend on components, so this panel can show while the component
            // map is still null.
            if (suggestions.isNotEmpty()) {
                Section(stringResource(R.string.wincomp_suggestions))
                Panel {
                    suggestionsPanelContent(suggestions)
                }
            }
            if (active.isNotEmpty()) {
                Section(stringResource(R.string.wincomp_active, active.size))
                // Active ids go to firstUsable as they are, and components may still be null at
                // this point.
                val activePick = firstUsable(components, installed, active, activeFocus)
                Panel {
                    activePanelContent(active, activePick, components, online, here, picks, coroutine, context, appKey, game, installed, failed, error, repairFailures, pendingComponents, freshInstalled, autoDownloading, busyId, progress, reverting, switchFocused, selection, catalog)
                }
            }
            if (allIds.isNotEmpty()) {
                // The header takes allIds.size as its format argument, so the count always matches
                // the list drawn below it.
                Section(stringResource(R.string.wincomp_all, allIds.size))
                val allPick = firstUsable(components, installed, allIds, allFocus)
                Panel {
                    allPanelContent(allIds, allPick, components, online, here, picks, coroutine, context, appKey, game, installed, failed, error, repairFailures, pendingComponents, freshInstalled, autoDownloading, busyId, progress, reverting, switchFocused, selection, catalog)
                }
            }
            if (waiting.isNotEmpty()) {
                // Installers are listed only after the show/hide toggle.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The header counts every waiting installer even while the list is collapsed.
                    Section(stringResource(R.string.wincomp_installers, waiting.size))
                    // The weighted spacer takes the leftover width so the toggle sits at the row's
                    // end.
                    Spacer(Modifier.weight(1f))
                    // The label shows hide while the list is open and show while it is closed.
                    // waitFocus is attached to this button, so it stays focusable even when no
                    // installer rows are composed.
                    SecondaryButton(
                        stringResource(if (showWaiting.value) R.string.wincomp_hide else R.string.wincomp_show),
                        compact = true,
                        onClick = { showWaiting.value = !showWaiting.value },
                        modifier = Modifier.focusRequester(waitFocus),
                    )
                }
                // The note shows whether or not the installer list is expanded.
                Small(stringResource(R.string.wincomp_installers_note))
                if (showWaiting.value) {
                    Panel {
                        // Unlike the other panels, no firstUsable focus pick is computed for the
                        // installers list.
                        installersPanelContent(waiting, components, online, here, picks, coroutine, context, appKey, game, installed, failed, error, repairFailures, pendingComponents, freshInstalled, autoDownloading, busyId, progress, reverting, switchFocused, selection, catalog)
                    }
                }
            }
        }
    }
}
