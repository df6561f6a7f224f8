/*
 * Lays out the automatic-components section as a start-aligned column with 8 dp gaps: a heading, a
 * count line shown only while some findings are being turned on, and a panel whose body gets
 * everything else. The constructor gathers plain values and Compose state holders. invoke reads a
 * few of them, then forwards all of them to PanelBody, so the body and the caller share the same
 * MutableState objects and any write made inside the body reaches the caller's state.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.frontend.WinCompSources
import com.taldevik.launcher.session.WinComponents
import kotlinx.coroutines.CoroutineScope

/**
 * The State and MutableState fields are object references, so PanelBody reads and writes the very
 * holders that the creator of this class passed in; the plain fields such as online, here, picks
 * and appKey are fixed for this instance.
 */
private class AnimatedSectionContent(
    val turningOn: Map<String, WinCompSources.Finding>,
    val autoIds: List<String>,
    val recFocus: FocusRequester,
    val all: Map<String, WinComponents.Component>,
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
    val catalog: MutableState<Map<String, WinComponents.Component>?>
) {

    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                        Section(stringResource(R.string.wincomp_auto_section))
                        if (turningOn.isNotEmpty()) {
                            // turningOn.size is given twice, once to choose the plural form and
                            // once as the format argument, so 3 findings picks the form for 3 and
                            // fills in 3; the isNotEmpty guard above means a count of zero is
                            // never shown.
                            Small(pluralStringResource(R.plurals.wincomp_turning_on, turningOn.size, turningOn.size))
                        }
                        // Recomputed on every composition of this column from the current
                        // installed state, autoIds and recFocus, before the panel is built, and
                        // then handed to PanelBody as recommended together with the same autoIds.
                        val recommended = firstUsable(all, installed, autoIds, recFocus)
                        Panel {
                            PanelBody(
                                autoIds = autoIds, arrived = arrived, turningOn = turningOn,
                                recommended = recommended, selection = selection, all = all,
                                online = online, here = here, picks = picks,
                                coroutine = coroutine, context = context, appKey = appKey,
                                game = game, installed = installed, failed = failed,
                                error = error, repairFailures = repairFailures,
                                pendingComponents = pendingComponents,
                                freshInstalled = freshInstalled, autoDownloading = autoDownloading,
                                busyId = busyId, progress = progress, reverting = reverting,
                                switchFocused = switchFocused, catalog = catalog,
                            )
                        }
            }
    }

}
