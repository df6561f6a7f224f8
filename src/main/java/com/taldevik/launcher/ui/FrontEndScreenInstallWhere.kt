package com.taldevik.launcher.ui

import com.taldevik.launcher.stores.StoresState

import androidx.compose.runtime.Composable
import com.taldevik.launcher.stores.CatalogItem

/** Per-game "install to" picker **/
internal class FrontEndScreenInstallWhere(private val item: CatalogItem) : @Composable () -> Unit {
    /**
     * Renders the install-where dialog for the captured item on each composition; dismissing it
     * clears StoresState.pendingInstall.
     */
    @Composable
    override fun invoke() = InstallWhereDialog(item) { StoresState.pendingInstall = null }
}
