/*
 * Draws the stable/nightly switch for one pair and writes the choice into the shared map under the
 * stable file name. AvailableRowsContent reads that entry on its next composition.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.taldevik.launcher.session.ComponentsManager

/** Toggle trailing content: a stable/nightly switch, shown only for
 *  rows with a paired alternative. */
internal class AvailableRowsToggle(
    private val selected: ComponentsManager.CatalogItem,
    private val nightly: ComponentsManager.CatalogItem,
    private val busy: String?,
    private val stable: ComponentsManager.CatalogItem,
    private val nightlyPicked: SnapshotStateMap<String, Boolean>,
) {

    @Composable
    operator fun invoke() {
        // Identity comparison: selected counts as nightly only when it is the same instance as
        // nightly.
        val isNightly = selected === nightly
        val enabled = busy == null
        // Flips the choice: stores true while stable is shown and false while nightly is shown.
        val onToggle = remember(stable, selected, nightly) {
            { nightlyPicked[stable.file] = selected !== nightly }
        }
        ChannelToggle(
            nightly = isNightly,
            enabled = enabled,
            onToggle = onToggle,
        )
    }

}
