/*
 * Builds the addon browser's sort chip, whose label and menu items both come from sortLabel, with
 * one menu item per Sort entry in declaration order. Choosing an item writes the shared sortState
 * and then dismisses the menu. Only the first item gets the focus requester that the dropdown
 * passes in.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.taldevik.launcher.runtime.WowAddonCatalog
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R

/** The browser's sort selector chip-and-menu. */
@Composable
fun SortChipDropdown(sortState: MutableState<WowAddonCatalog.Sort>) {
    // The chip text is read from sortState.value, so a selection recomposes the chip with the new
    // label.
    BrowseDropdown(text = sortLabel(sortState.value)) { focus, dismiss ->
        WowAddonCatalog.Sort.entries.forEachIndexed { i, s ->
            MenuItem(
                label = sortLabel(s), selected = sortState.value == s,
                focusRequester = if (i == 0) focus else null,
                onClick = { sortState.value = s; dismiss() },
            )
        }
    }
}

/** The label of an addon sort. */
@Composable
private fun sortLabel(sort: WowAddonCatalog.Sort): String = stringResource(
    when (sort) {
        // The when has no else branch, so adding a Sort constant fails to compile until it gets a
        // label here.
        WowAddonCatalog.Sort.POPULAR -> R.string.addons_sort_popular
        WowAddonCatalog.Sort.UPDATED -> R.string.addons_sort_updated
        WowAddonCatalog.Sort.NAME -> R.string.addons_sort_name
        WowAddonCatalog.Sort.DOWNLOADS -> R.string.addons_sort_downloads
    },
)
