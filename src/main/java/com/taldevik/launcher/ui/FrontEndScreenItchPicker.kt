/*
 * Shows ItchBuildPicker for the held catalog item; the picker's close callback sets
 * StoresState.itchPicking to null.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable

import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.StoresState

class FrontEndScreenItchPicker(private val item: CatalogItem) {
  @Composable
  operator fun invoke() {
    ItchBuildPicker(item) { StoresState.itchPicking = null }
  }
}
