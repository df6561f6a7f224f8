package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable

import com.taldevik.launcher.stores.CatalogItem

/** Shows where to install [item]. */
private class CatalogInstallContent(private val item: CatalogItem) {
    @Composable
    operator fun invoke() {
        // All rendering is done by InstallWhere; this class only holds the item.
        InstallWhere(item)
    }
}
