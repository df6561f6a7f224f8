/*
 * Shows a ChannelToggle for one catalog item, switched on when d equals nightly and disabled while
 * busy is non-null.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.taldevik.launcher.session.ComponentsManager

private class AvailableRowToggle(
    private val d: ComponentsManager.CatalogItem,
    private val nightly: ComponentsManager.CatalogItem,
    private val busy: String?,
    private val stable: ComponentsManager.CatalogItem,
    private val nightlyPicked: SnapshotStateMap<String, Boolean>,
) {
    @Composable
    operator fun invoke() {
        ChannelToggle(
            nightly = d == nightly,
            enabled = busy == null,
            onToggle = remember(stable, d, nightly) { { nightlyPicked[stable.file] = d != nightly } },
        )
    }
}
