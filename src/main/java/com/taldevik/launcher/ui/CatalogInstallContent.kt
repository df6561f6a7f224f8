package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable

import com.taldevik.launcher.stores.CatalogItem

/** Shows where to install [item]. */
private class CatalogInstallContent(private val item: CatalogItem) {
    @Composable
    operator fun invoke() {
        // All rendering is done by InstallWhereDialog; this class only holds the item.
        InstallWhereDialog(item) { com.taldevik.launcher.stores.StoresState.pendingInstall = null }
    }
}
