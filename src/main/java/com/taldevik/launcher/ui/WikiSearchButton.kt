package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.taldevik.launcher.session.GameLinks

/**
 * The open button for one search link, tagged by the search's id.
 */
@Composable
fun WikiSearchButton(
    open: String,
    search: GameLinks.Search,
    onOpen: (String) -> Unit,
) {
    // The search id goes into the tag unchanged, unlike the lowercased link kind; clicks pass only
    // the URL.
    SecondaryButton(
        label = open,
        compact = true,
        modifier = Modifier.testTag("guides-search-${search.id}"),
        onClick = { onOpen(search.url) },
    )
}
