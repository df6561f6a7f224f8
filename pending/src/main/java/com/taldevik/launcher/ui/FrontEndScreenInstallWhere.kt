package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import com.taldevik.launcher.stores.CatalogItem

/** Per-game "install to" picker **/
internal class FrontEndScreenInstallWhere(private val item: CatalogItem) : @Composable () -> Unit {
    /**
     * Renders InstallWhere for the captured item on each composition.
     */
    @Composable
    override fun invoke() = InstallWhere(item)
}
