package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.taldevik.launcher.runtime.WowAddonCatalog

/** The browser's sort selector chip-and-menu. */
@Composable
fun SortChipDropdown(sortState: MutableState<WowAddonCatalog.Sort>) {
    // Only the first sort entry gets the focus requester, so it takes focus when the menu opens;
    // picking an entry saves it and closes the menu.
    BrowseDropdown(label = sortLabel(sortState.value)) { focus, dismiss ->
        WowAddonCatalog.Sort.entries.forEachIndexed { i, s ->
            MenuItem(
                text = sortLabel(s), selected = sortState.value == s,
                focusRequester = if (i == 0) focus else null,
                onClick = { sortState.value = s; dismiss() },
            )
        }
    }
}
