/*
 * Renders one section's row of actions and routes each choice through a confirmation prompt before
 * calling back into the page. For the section keyed "proton" it offers removal of older installed
 * versions per Proton row. For any other section it offers import and, when a saved original
 * matches, a restore entry. Rows register their bounds in rowsAt under a string key, and the same
 * key is handed to componentsPageAsk and, after a restore, to componentsPageFlyHome.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R
import com.taldevik.launcher.session.ComponentsManager
import java.util.HashMap

/**
 * The per-section action row: Proton's "remove older" entries, or, for other components,
 * the import button and the "restore original" entry.
 */
internal class ComponentsPageActions(
    private val protons: ProtonsState,
    private val rowsAt: HashMap<String, Rect>,
    private val onImport: () -> Unit,
    private val compState: (String) -> ComponentsManager.Component?,
    private val view: ComponentsManager.ProtonView?,
    private val pal: Palette,
    private val colors: ColorScheme,
    private val ctx: Context,
    private val protonActions: ProtonsActions,
    private val onRestore: (comp: String, version: String) -> Unit,
    private val landed: SnapshotStateMap<String, Int>,
    private val rings: SnapshotStateMap<String, Int>,
    private val cardsAt: SnapshotStateMap<String, Rect>,
) {
    /**
     * Called once per section with that section's key l; the literal "proton" selects the Proton
     * branch and every other key gets the component branch.
     */
    @Composable
    operator fun invoke(l: String) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (l == "proton") {
                    // Removing older versions is only allowed while nothing is busy and no session runs.
                    val releases = protons.busyId == null && protons.runtimeReady && !protons.sessionRunning
                    // Rows with a single installed version get no entry.
                    protons.rows.filter { it.installedAll.size > 1 }.forEach { r ->
                        val key = "older:${r.id}"
                        // Everything except the last installed entry is listed in the prompt body,
                        // so installedAll [a, b, c] shows "a, b".
                        val stale = r.installedAll.dropLast(1)
                        // Registering the bounds under "older:<id>" lets componentsPageAsk, which
                        // is given rowsAt and the same key, find this row.
                        Box(Modifier.trackRow(key, rowsAt)) {
                            // When releases is false the text is drawn in onSurfaceVariant and the
                            // click does nothing, so the entry stays visible but inert.
                            FocusText(stringResource(R.string.proton_remove_older, r.name),
                                if (releases) pal.signal else colors.onSurfaceVariant,
                                onClick = { if (releases) componentsPageAsk(rowsAt, ctx, colors, pal, key, false,
                                    ctx.getString(R.string.proton_remove_older, r.name) + "?",
                                    ctx.getString(R.string.proton_remove_older_body, stale.joinToString(", ")),
                                    ctx.getString(R.string.store_remove), true, r.name) { protonActions.onRemoveOlder(r.id) } })
                        }
                    }
                } else {
                    // The import button is shown for every non-Proton section, whatever its state.
                    SmallButton(stringResource(R.string.comp_import_wcp), onClick = onImport)

                    val s = compState(l)
                    val pv = view?.proton
                    // The sanitised version is what originals are matched on and what onRestore
                    // receives, not the raw version string.
                    val pvName = pv?.let { ComponentsManager.safeName(it.version) }
                    // The "Original" entry shows only while the component has an active file
                    // and a saved original exists for this component and Proton version.
                    val hasOriginal = s != null && pv != null && s.activeFile != null &&
                        (view?.originals?.any { it.comp == l && it.protonVersion == pvName } == true)
                    if (hasOriginal) {
                        // A key missing from LABEL is shown as the raw key.
                        val label = ComponentsManager.LABEL[l] ?: l
                        Box(Modifier.trackRow("restore:$l", rowsAt)) {
                            FocusText(stringResource(R.string.comp_restore_original), pal.signal,
                                onClick = { componentsPageAsk(rowsAt, ctx, colors, pal, "restore:$l", false,
                                    ctx.getString(R.string.comp_restore_title, label),
                                    ctx.getString(R.string.comp_restore_original_body, pv!!.name, label),
                                    ctx.getString(R.string.common_restore), false,
                                    ctx.getString(R.string.comp_restore_original)) {
                                        // The non-null assertions rest on hasOriginal, which
                                        // already required pv to be present when this entry was
                                        // composed.
                                        onRestore(l, pvName!!)
                                        // Runs only after onRestore, using the row key and
                                        // component so the row's recorded bounds can be paired
                                        // with the card state in cardsAt, landed and rings.
                                        componentsPageFlyHome(rowsAt, landed, rings, cardsAt, "restore:$l", l)
                                    } })
                        }
                    }
                }
            }
    }
}
