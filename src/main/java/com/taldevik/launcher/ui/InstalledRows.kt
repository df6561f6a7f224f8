/*
 * Builds the rows of one Components-page column inside a Compose ColumnScope. The "proton" column
 * lists Proton builds with their swap status. Any other column lists what installedFor returns for
 * that component. Every row is a ChoiceLine whose bounds trackRow records in rowsAt under its row
 * id, and the ask dialogs and flyHome take that same id. Picking another Proton calls onProton at
 * once, while swaps, restores and removals first open a confirm through ctx.ask and call their
 * callback only from its confirm lambda.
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

/** Rows of one column on the Components page: the Proton builds, or what is stored for a component. */
internal class InstalledRows(
    private val views: List<ComponentsManager.ProtonView>,
    private val snapshot: ComponentsManager.Snapshot?,
    private val gpu: GpuDriversState,
    private val view: ComponentsManager.ProtonView?,
    private val protons: ProtonsState,
    private val moded: (String) -> Boolean,
    private val firstRow: FocusRequester,
    private val rowsAt: HashMap<String, Rect>,
    private val onProton: (String) -> Unit,
    private val ctx: android.content.Context,
    private val colors: androidx.compose.material3.ColorScheme,
    private val pal: Palette,
    private val protonActions: ProtonsActions,
    private val landed: SnapshotStateMap<String, Int>,
    private val rings: SnapshotStateMap<String, Int>,
    private val cardsAt: SnapshotStateMap<String, Rect>,
    private val onSwap: (String) -> Unit,
    private val onRestore: (comp: String, version: String) -> Unit,
    private val onDeletePackage: (String) -> Unit,
    private val onDeleteOriginal: (comp: String, version: String) -> Unit,
) {
/**
 * Declared as an operator extension so a caller inside a Column can write rows(col, kind); col
 * picks the branch, and kind is only passed on to every ask call.
 */
@Composable
@Suppress("FunctionName")
operator fun ColumnScope.invoke(
    col: String,
    kind: Boolean,
) {
    // This branch ends in a return, so the component path below never runs for the "proton"
    // column.
    if (col == "proton") {
        // With no views, the empty line reads as still reading while snapshot is null and as no
        // Proton once a snapshot exists; the loop below then draws nothing.
        if (views.isEmpty()) {
            EmptyLine(
                if (snapshot == null) {
                    stringResource(R.string.comp_reading)
                } else {
                    stringResource(R.string.comp_no_proton)
                }
            )
        }
        // Click lambdas compare against this value: a row is selected only when its id matches,
        // and a null view leaves every row unselected.
        val current = view
        views.forEachIndexed { i, pv ->
            val rowId = "proton:" + pv.proton.id
            // Counts components with an activeFile set; for example 2 of 5 gives the swapped text
            // with 2, and 0 gives the all-original text.
            val swapped = pv.components.values.count { it.activeFile != null }
            val store =
                protons.rows.firstOrNull {
                    pv.proton.dir.name in it.installedAll
                }
            // Experimental builds are matched by the same directory name, so one build can be both
            // a store row and experimental; exp is then checked first on removal.
            val exp = pv.proton.dir.name in protons.experimental
            // Either kind can be removed: a store row or an
            // experimental build.
            val canRemove =
                (store != null || exp) &&
                    protons.busyId == null &&
                    protons.runtimeReady &&
                    !protons.sessionRunning
            // Status text takes the version, plus the swapped count when there is one, and the
            // game-running suffix wraps whichever text was chosen.
            val status =
                if (swapped > 0) {
                    stringResource(R.string.comp_swapped, pv.proton.version, swapped)
                } else {
                    stringResource(R.string.comp_all_original, pv.proton.version)
                }.let {
                    if (pv.inUseByGame) {
                        stringResource(R.string.comp_game_running_suffix, it)
                    } else {
                        it
                    }
                }
            ChoiceLine(
                name = pv.proton.name,
                detail = status,
                selected = pv.proton.id == current?.proton?.id,
                removable = canRemove,
                modifier =
                    (
                        if (i == 0 && !moded(col)) {
                            Modifier.focusRequester(firstRow)
                        } else {
                            Modifier
                        }
                    ).trackRow(
                        rowId,
                        rowsAt,
                    ),
                onClick = {
                    if (pv.proton.id != current?.proton?.id) {
                        onProton(pv.proton.id)
                        flyHome(rowsAt, landed, rings, cardsAt, rowId, col)
                    }
                },
                onRemove = {
                    if (exp) {
                        ctx.ask(
                            rowsAt,
                            colors,
                            pal,
                            rowId,
                            kind,
                            title = ctx.getString(R.string.proton_remove_title, pv.proton.name),
                            body = ctx.getString(R.string.proton_remove_body),
                            confirm = ctx.getString(R.string.store_remove),
                            danger = true,
                            category = pv.proton.name,
                        ) {
                            protonActions.onRemoveExperimental(pv.proton.dir.name)
                        }
                    } else {
                        store?.let { row ->
                            ctx.ask(
                                rowsAt,
                                colors,
                                pal,
                                rowId,
                                kind,
                                title = ctx.getString(R.string.proton_remove_title, pv.proton.name),
                                body = ctx.getString(R.string.proton_remove_body),
                                confirm = ctx.getString(R.string.store_remove),
                                danger = true,
                                category = pv.proton.name,
                            ) {
                                protonActions.onRemove(row.id, pv.proton.dir.name)
                            }
                        }
                    }
                },
            )
        }
        return
    }
    // Falls back to the raw column key when LABEL has no entry.
    val label = ComponentsManager.LABEL[col] ?: col
    // Depends on the column and on gpu.systemPowerVr; for managed columns the first row gets no
    // focus, rows are not subtle, and presses do nothing.
    val runtimeManaged = ComponentsManager.runtimeManaged(col, gpu.systemPowerVr)
    val installed = installedFor(col, view, snapshot, runtimeManaged)
    // The empty line is drawn above an empty loop, so the column still shows one line.
    if (installed.isEmpty()) {
        EmptyLine(stringResource(R.string.comp_nothing_stored, label))
    }
    val current = view?.proton
    installed.forEachIndexed { i, item ->
        val fileId = item.file ?: item.protonVersion
        val rowId = "row:$col:$fileId"
        // The trailing lambdas bind col, so swapOrRestore and deleteItem pass only a version to
        // onRestore and onDeleteOriginal.
        ChoiceLine(
            name = item.name,
            detail = item.detail,
            selected = item.selected,
            removable = item.removable,
            modifier =
                (
                    if (i == 0 && !runtimeManaged && !moded(col)) {
                        Modifier.focusRequester(firstRow)
                    } else {
                        Modifier
                    }
                ).trackRow(
                    rowId,
                    rowsAt,
                ),
            // A press swaps in or restores, removing deletes;
            // each asks first.
            tag = item.tag,
            subtle = !runtimeManaged,
            onClick = {
                swapOrRestore(
                    runtimeManaged,
                    item,
                    current,
                    view,
                    ctx,
                    rowId,
                    kind,
                    label,
                    onSwap,
                    col,
                    rowsAt,
                    landed,
                    rings,
                    cardsAt,
                    colors,
                    pal,
                ) { onRestore(col, it) }
            },
            onRemove = {
                deleteItem(current, item, rowId, kind, ctx, onDeletePackage, rowsAt, colors, pal) { onDeleteOriginal(col, it) }
            },
        )
    }
}

/** Swap or restore ask of the installed row.  */
private fun swapOrRestore(
    runtimeManaged: Boolean,
    item: InstalledItem,
    current: ComponentsManager.Proton?,
    view: ComponentsManager.ProtonView?,
    ctx: android.content.Context,
    rowId: String,
    kind: Boolean,
    label: String,
    onSwap: (String) -> Unit,
    col: String,
    rowsAt: HashMap<String, Rect>,
    landed: SnapshotStateMap<String, Int>,
    rings: SnapshotStateMap<String, Int>,
    cardsAt: SnapshotStateMap<String, Rect>,
    colors: ColorScheme,
    pal: Palette,
    onRestore: (String) -> Unit,
) {
    // Managed, already selected, or no current Proton:
    // the press does nothing.
    if (!runtimeManaged && !item.selected && current != null) {
        // Body text says the change waits when the current view's game is running and applies
        // otherwise; a null view counts as not running.
        val timing =
            if (view?.inUseByGame ==
                true
            ) {
                R.string.comp_waits_long
            } else {
                R.string.comp_applies_long
            }.let(
                ctx::getString,
            )
        // A stored package is swapped in; without a file
        // the original is restored.
        if (item.file != null) {
            // The swap confirm names the item and the current Proton, and it is not marked as
            // dangerous.
            ctx.ask(
                rowsAt,
                colors,
                pal,
                rowId,
                kind,
                title = ctx.getString(R.string.comp_swap_title, label),
                body = ctx.getString(R.string.comp_swap_body, item.name, current.name, timing),
                confirm = ctx.getString(R.string.comp_swap),
                danger = false,
                category = item.name,
            ) {
                // The swap goes through the file name, then flyHome animates from the same row id
                // that was used for the dialog.
                onSwap(item.file)
                flyHome(rowsAt, landed, rings, cardsAt, rowId, col)
            }
        } else {
            // Reached when the item has no file, which marks it as the original for its
            // protonVersion.
            ctx.ask(
                rowsAt,
                colors,
                pal,
                rowId,
                kind,
                title = ctx.getString(R.string.comp_restore_title, label),
                body = ctx.getString(R.string.comp_restore_body, item.protonVersion, current.name, timing),
                confirm = ctx.getString(R.string.common_restore),
                danger = false,
                category = item.name,
            ) {
                // An item without a file must carry a protonVersion here, as the assertion throws
                // on null.
                onRestore(item.protonVersion!!)
                flyHome(rowsAt, landed, rings, cardsAt, rowId, col)
            }
        }
    }
}

/** Delete ask of the installed row.  */
private fun deleteItem(
    current: ComponentsManager.Proton?,
    item: InstalledItem,
    rowId: String,
    kind: Boolean,
    ctx: android.content.Context,
    onDeletePackage: (String) -> Unit,
    rowsAt: HashMap<String, Rect>,
    colors: ColorScheme,
    pal: Palette,
    onDeleteOriginal: (String) -> Unit,
) {
    // Without a current Proton nothing is asked, since the original-delete body names current.
    if (current == null) {
        return
    }
    // Files are deleted as packages by file name; items without a file go to the original path
    // keyed by version.
    if (item.file != null) {
        // The title appends a question mark to the named-delete string.
        ctx.ask(
            rowsAt,
            colors,
            pal,
            rowId,
            kind,
            title =
                ctx.getString(
                    R.string.common_delete_named,
                    item.name,
                ) + "?",
            body = ctx.getString(R.string.comp_delete_package_body),
            confirm = ctx.getString(R.string.common_delete),
            danger = true,
            category = item.name,
        ) { onDeletePackage(item.file) }
    } else {
        // Deleting an original is keyed by protonVersion and names the current Proton in the body.
        ctx.ask(
            rowsAt,
            colors,
            pal,
            rowId,
            kind,
            title = ctx.getString(R.string.comp_delete_original_title),
            body = ctx.getString(R.string.comp_delete_original_body, item.protonVersion, current.name),
            confirm = ctx.getString(R.string.common_delete),
            danger = true,
            category = item.name,
        ) { onDeleteOriginal(item.protonVersion!!) }
    }
}
}
