/*
 * Composable content that shows the GameJolt build picker for one captured catalog item.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.StoresState

internal class FrontEndScreenGameJoltPicker(private val item: CatalogItem) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The trailing lambda is the only write to StoresState here.
        GameJoltBuildPicker(item) { StoresState.gameJoltPicking = null }
    }
}
