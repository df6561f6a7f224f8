package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.session.ComponentsManager

private class AvailableTitle(
    private val protons: ProtonsState,
    private val catalog: List<ComponentsManager.CatalogItem>,
    private val snapshot: ComponentsManager.Snapshot?,
) {
    @Composable
    operator fun invoke(l: String): String =
        if (l == "proton") {
            // Rows that are not installed yet or have an update pending.
            stringResource(R.string.comp_available_count, protons.rows.count { it.installed == null || it.update != null })
        } else {
            // An empty result still renders, with a count of 0.
            stringResource(R.string.comp_nightlies_count, availableRows(l, catalog, snapshot).size)
        }
}
