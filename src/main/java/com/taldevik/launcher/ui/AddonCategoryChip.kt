/*
 * Shows a category filter dropdown only when curse is null and the category list is non-empty. The
 * button label is the selected category's name, or the "all" string when none is selected. Each
 * menu entry writes the shared category state, with null meaning all, then calls done.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.runtime.UserApps
import com.taldevik.launcher.runtime.WowAddonCatalog

private class AddonCategoryChip(
    private val curse: UserApps.App?,
    private val categories: State<List<WowAddonCatalog.Category>>,
    private val category: MutableState<WowAddonCatalog.Category?>,
) {
    @Composable
    operator fun invoke() {
        if (curse == null && categories.value.isNotEmpty()) {
            BrowseDropdown(category.value?.name ?: stringResource(R.string.addons_category_all)) { first, done ->
                MenuItem(stringResource(R.string.addons_category_all), category.value == null, focusRequester = first) { category.value = null; done() }
                // Entries are marked selected by matching id rather than object equality.
                categories.value.forEach { cat ->
                    MenuItem(cat.name, category.value?.id == cat.id) { category.value = cat; done() }
                }
            }
        }
    }
}
