package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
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
) : Function4<ColumnScope, String, Composer, Int, Unit> {

    override fun invoke(
        scope: ColumnScope,
        kind: String,
        composer: Composer,
        changed: Int,
    ) {
        var dirty = changed
        // record whether the kind argument changed since the last composition
        if (dirty and 0x30 == 0) {
            // 32 marks kind as changed and 16 as unchanged; this is checked only when the caller
            // left both bits of 0x30 clear.
            dirty = dirty or (if (composer.changed(kind)) 32 else 16)
        }
        // The body is skipped only when the 0x91 bits equal 144 (kind unchanged among them) and
        // the composer allows skipping.
        if (dirty and 0x91 == 144 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -165466367,
                dirty,
                -1,
                "com.taldevik.launcher.ui.ComponentsPage.<anonymous> (ComponentsPage.kt:594)"
            )
        }
        if (kind == "proton") {
            composer.startReplaceableGroup(-1415844211)
            // Only available builds are listed; an empty list shows a single "nothing new" line
            // instead.
            val list = protons.rows.filter { r -> r.available }
            composer.startReplaceableGroup(-1154049458)
            if (list.isEmpty()) EmptyLine(stringResource(R.string.comp_nothing_new))
            composer.endReplaceableGroup()
            for (row in list) {
                // The same for every row: actions stay off while any Proton job runs, the runtime
                // isn't ready, or a session runs.
                val actionEnabled = protons.busyId == null && protons.runtimeReady && !protons.sessionRunning
                // Priority: an update text wins over queued, which wins over not installed.
                val status =
                    if (row.update != null) {
                        composer.startReplaceableGroup(-1154038014)
                        val text = stringResource(R.string.proton_update_available, row.update)
                        composer.endReplaceableGroup()
                        text
                    } else if (row.queued) {
                        composer.startReplaceableGroup(-1154034740)
                        val text = stringResource(R.string.proton_queued)
                        composer.endReplaceableGroup()
                        text
                    } else {
                        composer.startReplaceableGroup(-1154032333)
                        val text = stringResource(R.string.proton_not_installed)
                        composer.endReplaceableGroup()
                        text
                    }
                // Progress and stage belong only to the row whose id matches busyId; every other
                // row gets null.
                val progress = if (protons.busyId == row.id) protons.percent else null
                val stage = if (protons.busyId == row.id) protons.stage else null
                // This group is opened on both paths so the group layout matches whether or not a
                // cancel handler is built.
                composer.startReplaceableGroup(-1154021799)
                // Cancel is offered only for queued rows while no job is busy and no session runs;
                // otherwise null is passed.
                val onCancel =
                    if (row.queued && protons.busyId == null && !protons.sessionRunning) {
                        composer.startReplaceableGroup(-1154019640)
                        val invalid = composer.changed(protonActions) or composer.changedInstance(row)
                        var rememberedValue = composer.rememberedValue()
                        if (invalid || rememberedValue == Composer.Empty) {
                            rememberedValue = { protonActions.onCancel(row.id) }
                            composer.updateRememberedValue(rememberedValue)
                        }
                        composer.endReplaceableGroup()
                        rememberedValue as Function0<Unit>
                    } else {
                        null
                    }
                composer.endReplaceableGroup()
                composer.startReplaceableGroup(-1154017042)
                val actionLabel = if (row.update != null) {
                    stringResource(R.string.common_update)
                } else null
                composer.endReplaceableGroup()
                composer.startReplaceableGroup(-1154014007)
                // The install handler is rebuilt when the actions or the row instance change, so
                // it never holds a stale row id.
                val invalidInstall = composer.changed(protonActions) or composer.changedInstance(row)
                var onInstall = composer.rememberedValue()
                if (invalidInstall || onInstall == Composer.Empty) {
                    onInstall = { protonActions.onInstall(row.id) }
                    composer.updateRememberedValue(onInstall)
                }
                composer.endReplaceableGroup()
                GetLine(
                    icon = row.name,
                    title = status,
                    progressBytes = progress,
                    actionEnabled = actionEnabled,
                    stage = stage,
                    onActionIcon = onCancel,
                    actionLabel = actionLabel,
                    onAction = onInstall as Function0<Unit>,
                )
            }
            composer.endReplaceableGroup()
        } else {
            composer.startReplaceableGroup(-1414581519)
            // The Proton dir name is null when there is no view or no Proton in it.
            val rows = availableRows(kind, catalog, snapshot, view?.proton?.dir?.name)
            composer.startReplaceableGroup(-1154007525)
            if (rows.isEmpty()) {
                val messageRes = if (catalogAt == 0L) {
                    composer.startReplaceableGroup(-1154005837)
                    R.string.comp_refresh_to_list
                } else {
                    composer.startReplaceableGroup(-1154004209)
                    R.string.comp_nothing_new
                }
                val message = stringResource(messageRes)
                composer.endReplaceableGroup()
                EmptyLine(message)
            }
            composer.endReplaceableGroup()
            for ((stable, nightly) in rows) {
                // Nightly is shown only if it exists and the map holds true for the stable file; a
                // missing key falls back to stable.
                val shown = if (nightly != null && nightlyPicked[stable.file] == true) nightly else stable
                // Bytes to MiB: a size of 52,428,800 shows as 50.0.
                val details = "${shown.release} · ${stringResource(R.string.common_size_mb, shown.size / 1_048_576.0)}"
                // Progress is looked up by the shown file, so switching channel shows that file's
                // download progress.
                val progress = downloads[shown.file]
                val enabled = busy == null
                // Only rows with a nightly pair get a channel toggle; single rows pass null.
                val channelToggle =
                    if (nightly == null) null else composableLambda(
                        composer,
                        -753045520,
                        true,
                        AvailableRowsToggle(shown, nightly, busy, stable, nightlyPicked)
                    )
                composer.startReplaceableGroup(-1153983753)
                // Rebuilt when the shown item changes, so after a channel switch the download
                // targets the newly shown item.
                val invalid = composer.changed(onDownload) or composer.changed(shown)
                var onDownloadClick = composer.rememberedValue()
                if (invalid || onDownloadClick == Composer.Empty) {
                    onDownloadClick = { onDownload(shown) }
                    composer.updateRememberedValue(onDownloadClick)
                }
                composer.endReplaceableGroup()
                GetLine(
                    icon = shown.file.removeSuffix(".wcp"),
                    title = details,
                    progressBytes = progress,
                    actionEnabled = enabled,
                    action = channelToggle as Function2<Composer, Int, Unit>?,
                    onAction = onDownloadClick as Function0<Unit>,
                )
            }
            composer.endReplaceableGroup()
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }

}
