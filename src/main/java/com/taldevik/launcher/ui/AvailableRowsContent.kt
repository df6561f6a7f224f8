/*
 * Builds one download row per available item for a component kind. The "proton" kind reads its
 * rows and progress from ProtonsState and sends install and cancel through ProtonsActions. Every
 * other kind gets stable/nightly pairs from availableRows, and the chosen item goes to onDownload.
 * The nightlyPicked map is keyed by the stable file name and is written by AvailableRowsToggle.
 * This class reads it to decide which item of a pair each row shows.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.session.ComponentsManager

/** Rows of available downloads for a component kind: Proton builds
 *  or catalog items, each with its download action. */
internal class AvailableRowsContent(
    private val protons: ProtonsState,
    private val protonActions: ProtonsActions,
    private val catalog: List<ComponentsManager.CatalogItem>,
    private val snapshot: ComponentsManager.Snapshot,
    private val view: ComponentsManager.ProtonView?,
    private val catalogAt: Long,
    private val nightlyPicked: SnapshotStateMap<String, Boolean>,
    private val downloads: Map<String, Int>,
    private val busy: String?,
    private val onDownload: (ComponentsManager.CatalogItem) -> Unit,
) {

    @Composable
    operator fun invoke(
        scope: ColumnScope,
        kind: String,
    ) {
        if (kind == "proton") {
            // Only rows flagged available are listed; if none are, the empty line is drawn and the
            // loop draws nothing.
            val list = protons.rows.filter { r -> r.available }
            if (list.isEmpty()) EmptyLine(stringResource(R.string.comp_nothing_new))
            for (row in list) {
                // The action is enabled only when no install is running, the runtime is ready and
                // no session is active, so every row gets the same value.
                val actionEnabled = protons.busyId == null && protons.runtimeReady && !protons.sessionRunning
                // An update message wins over queued, and queued wins over not installed.
                val status =
                    if (row.update != null) {
                        stringResource(R.string.proton_update_available, row.update)
                    } else if (row.queued) {
                        stringResource(R.string.proton_queued)
                    } else {
                        stringResource(R.string.proton_not_installed)
                    }
                // Progress and stage go only to the row whose id matches busyId; every other row
                // gets null.
                val progress = if (protons.busyId == row.id) protons.percent else null
                val stage = if (protons.busyId == row.id) protons.stage else null
                // Cancel is offered only for a queued row while nothing is busy and no session
                // runs; otherwise it is null.
                val onCancel =
                    if (row.queued && protons.busyId == null && !protons.sessionRunning) {
                        remember(protonActions, row) { { protonActions.onCancel(row.id) } }
                    } else {
                        null
                    }
                val actionLabel = if (row.update != null) {
                    stringResource(R.string.common_update)
                } else null
                val onInstall = remember(protonActions, row) { { protonActions.onInstall(row.id) } }
                GetLine(
                    icon = row.name,
                    title = status,
                    progressBytes = progress,
                    actionEnabled = actionEnabled,
                    stage = stage,
                    onActionIcon = onCancel,
                    actionLabel = actionLabel,
                    onAction = onInstall,
                )
            }
        } else {
            // Passes the installed Proton directory name, or null when the view or its proton
            // entry is absent.
            val rows = availableRows(kind, catalog, snapshot, view?.proton?.dir?.name)
            if (rows.isEmpty()) {
                // A catalogAt of 0 shows the refresh prompt; any other value shows the nothing-new
                // message.
                val messageRes = if (catalogAt == 0L) {
                    R.string.comp_refresh_to_list
                } else {
                    R.string.comp_nothing_new
                }
                val message = stringResource(messageRes)
                EmptyLine(message)
            }
            for ((stable, nightly) in rows) {
                // The nightly item is shown only when a pair exists and the map holds true for the
                // stable file; a missing key falls back to stable.
                val shown = if (nightly != null && nightlyPicked[stable.file] == true) nightly else stable
                // Size in bytes divided by 1,048,576 gives megabytes, e.g. 52,428,800 becomes
                // 50.0.
                val details = "${shown.release} · ${stringResource(R.string.common_size_mb, shown.size / 1_048_576.0)}"
                // Progress is looked up by the shown file, so switching channel shows that file's
                // own progress.
                val progress = downloads[shown.file]
                val enabled = busy == null
                val channelToggle: (@Composable () -> Unit)? =
                    if (nightly == null) null else {
                        { AvailableRowsToggle(shown, nightly, busy, stable, nightlyPicked)() }
                    }
                // Keyed on shown, so the click target follows the channel switch.
                val onDownloadClick = remember(onDownload, shown) { { onDownload(shown) } }
                GetLine(
                    icon = shown.file.removeSuffix(".wcp"),
                    title = details,
                    progressBytes = progress,
                    actionEnabled = enabled,
                    action = channelToggle,
                    onAction = onDownloadClick,
                )
            }
        }
    }

}
