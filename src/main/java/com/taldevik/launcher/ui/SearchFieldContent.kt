/*
 * Wraps AdbTextField as the catalog search box: typed text goes straight into searchText, the
 * field's active flag goes into searching, and its label names the catalog source.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import com.taldevik.launcher.R

/** The catalog search box: edits the search text and reports whether it is being used. */
internal class SearchFieldContent(
    private val sourceName: String,
    private val searchText: MutableState<String>,
    private val searching: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(modifier: Modifier) {
        // Arguments are passed by position, so reordering AdbTextField's parameters would silently
        // bind them to the wrong values here.
        AdbTextField(
            searchText.value,
            { text -> searchText.value = text },
            "",
            KeyboardType.Text,
            ImeAction.Search,
            modifier,
            stringResource(R.string.stores_search_catalog, sourceName),
            true,
            { active -> searching.value = active },
        )
    }
}
