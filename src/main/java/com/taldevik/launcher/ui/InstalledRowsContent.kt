/*
 * Builds a composable ColumnScope lambda that draws the installed rows for one component kind. For
 * "proton" it draws one row per Proton view; for any other kind it draws the rows from
 * installedFor. Each row registers its bounds in rowsAt under a string key, and only the first row
 * gets the firstRow focus requester. Selecting a row calls onProton, onSwap or onRestore and then
 * flyHome with the shared landed, rings and cardsAt maps; swap, restore and remove first go
 * through componentsPageAsk. The borrowed flag is only passed on to componentsPageAsk.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.session.ComponentsManager

/** The installed rows (or the empty line) for one component kind. */
internal fun installedRows(
    views: List<ComponentsManager.ProtonView>,
    snapshot: ComponentsManager.Snapshot?,
    view: ComponentsManager.ProtonView?,
    protons: ProtonsState,
    firstRow: FocusRequester,
    rowsAt: HashMap<String, Rect>,
    onProton: (String) -> Unit,
    context: Context,
    scheme: ColorScheme,
    palette: Palette,
    actions: ProtonsActions,
    landed: SnapshotStateMap<String, Int>,
    rings: SnapshotStateMap<String, Int>,
    cardsAt: SnapshotStateMap<String, Rect>,
    onSwap: (String) -> Unit,
    onRestore: (String) -> Unit,
    onDeletePackage: (String) -> Unit,
    onDeleteOriginal: (String) -> Unit,
): @Composable ColumnScope.(kind: String, borrowed: Boolean) -> Unit = { kind, borrowed ->
    if (kind == "proton") {
        // When there are no views, a null snapshot means data is still being read, and a non-null
        // snapshot means there is no Proton; the loop below then draws nothing.
        if (views.isEmpty()) {
            EmptyLine(
                stringResource(
                    if (snapshot == null) R.string.comp_reading else R.string.comp_no_proton,
                ),
            )
        }
        views.forEachIndexed { i, v ->
            val key = "proton:${v.proton.id}"
            // Counts the components that have an activeFile; for example, three components with
            // two active files give swapped = 2, which selects the comp_swapped text.
            val swapped = v.components.values.count { it.activeFile != null }
            // The managed entry is the first protons row whose installedAll contains this Proton's
            // directory name; removal depends on it being non-null.
            val managed = protons.rows.firstOrNull { v.proton.dir.name in it.installedAll }
            // Removal is offered only when the row is managed, nothing is busy, the runtime is
            // ready and no session is running.
            val selectable = managed != null && protons.busyId == null &&
                protons.runtimeReady && !protons.sessionRunning
            val summary = if (swapped > 0) {
                stringResource(R.string.comp_swapped, v.proton.version, swapped)
            } else {
                stringResource(R.string.comp_all_original, v.proton.version)
            }
            // When a game is using this Proton, the summary is wrapped in the game-running suffix
            // text.
            val detail = if (v.inUseByGame) {
                stringResource(R.string.comp_game_running_suffix, summary)
            } else {
                summary
            }
            // A row is selected when its id matches the current view's Proton id, so a null view
            // selects nothing.
            ChoiceLine(
                name = v.proton.name,
                detail = detail,
                selected = v.proton.id == view?.proton?.id,
                removable = selectable,
                modifier = (if (i == 0) Modifier.focusRequester(firstRow) else Modifier).trackRow(key, rowsAt),
                onClick = { if (v.proton.id != view?.proton?.id) {
                    // Clicking the already-selected Proton does nothing; otherwise onProton runs
                    // first, then flyHome with the row key and kind "proton".
                    onProton(v.proton.id); flyHome(rowsAt, landed, rings, cardsAt, key, "proton")
                } },
                onRemove = {
                    if (managed != null) {
                        // The removal action passes componentsPageAsk the managed row's id
                        // together with the directory name.
                        componentsPageAsk(
                            rowsAt, context, scheme, palette, key, borrowed,
                            context.getString(R.string.proton_remove_title, v.proton.name),
                            context.getString(R.string.proton_remove_body),
                            context.getString(R.string.store_remove),
                            danger = true, category = v.proton.name,
                        ) { actions.onRemove(managed.id, v.proton.dir.name) }
                    }
                },
            )
        }
    } else {
        // When LABEL has no entry for the kind, the raw kind string is used as the label.
        val label = ComponentsManager.LABEL[kind] ?: kind
        val installedList = installedFor(kind, view, snapshot)
        if (installedList.isEmpty()) EmptyLine(stringResource(R.string.comp_nothing_stored, label))
        // Without a current Proton, clicking or removing a row does nothing.
        val parent = view?.proton
        installedList.forEachIndexed { i, row ->
            // Packages are keyed by file, originals by their Proton version.
            val rowId = row.file ?: row.protonVersion
            // For example, a row with file "a.zip" in kind k gets the key "row:k:a.zip". A row
            // without a file is keyed by its protonVersion instead.
            val key = "row:$kind:$rowId"
            ChoiceLine(
                name = row.name, detail = row.detail, selected = row.selected,
                removable = row.removable,
                modifier = (if (i == 0) Modifier.focusRequester(firstRow) else Modifier).trackRow(key, rowsAt),
                tag = row.tag,
                onClick = {
                    if (!row.selected && parent != null) {
                        // Uses the longer wait text when a game is using the current Proton, and
                        // the normal apply text otherwise.
                        val wait = context.getString(
                            if (view?.inUseByGame == true) {
                                R.string.comp_waits_long
                            } else {
                                R.string.comp_applies_long
                            },
                        )
                        // A row with a file is a package to swap in; a row without one is an
                        // original to restore.
                        if (row.file != null) {
                            componentsPageAsk(
                                rowsAt, context, scheme, palette, key, borrowed,
                                context.getString(R.string.comp_swap_title, label),
                                context.getString(R.string.comp_swap_body, row.name, parent.name, wait),
                                context.getString(R.string.comp_swap),
                                danger = false, category = row.name,
                            ) {
                                // The swap action calls onSwap with the package file, then flyHome
                                // for this row's key and kind.
                                onSwap(row.file)
                                flyHome(rowsAt, landed, rings, cardsAt, key, kind)
                            }
                        } else {
                            componentsPageAsk(
                                rowsAt, context, scheme, palette, key, borrowed,
                                context.getString(R.string.comp_restore_title, label),
                                context.getString(R.string.comp_restore_body, row.protonVersion, parent.name, wait),
                                context.getString(R.string.common_restore),
                                danger = false, category = row.name,
                            ) {
                                // requireNotNull throws if an original row has no protonVersion.
                                onRestore(requireNotNull(row.protonVersion))
                                flyHome(rowsAt, landed, rings, cardsAt, key, kind)
                            }
                        }
                    }
                },
                onRemove = {
                    if (parent != null) {
                        // The title names the package and appends a question mark; an original row
                        // instead gets a fixed title and a body naming the version and the Proton.
                        if (row.file != null) {
                            componentsPageAsk(
                                rowsAt, context, scheme, palette, key, borrowed,
                                context.getString(R.string.common_delete_named, row.name) + "?",
                                context.getString(R.string.comp_delete_package_body),
                                context.getString(R.string.common_delete),
                                danger = true, category = row.name,
                            ) { onDeletePackage(row.file) }
                        } else {
                            // As with restore, requireNotNull throws when protonVersion is
                            // missing.
                            componentsPageAsk(
                                rowsAt, context, scheme, palette, key, borrowed,
                                context.getString(R.string.comp_delete_original_title),
                                context.getString(R.string.comp_delete_original_body, row.protonVersion, parent.name),
                                context.getString(R.string.common_delete),
                                danger = true, category = row.name,
                            ) { onDeleteOriginal(requireNotNull(row.protonVersion)) }
                        }
                    }
                },
            )
        }
    }
}
