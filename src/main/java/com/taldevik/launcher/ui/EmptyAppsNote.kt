package com.taldevik.launcher.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R

/** Note shown when the grid has nothing to list: no search match, no hidden apps, or no apps at all. */
private class EmptyAppsNote(
    val q: String,
    val filter: String,
) : @Composable (androidx.compose.foundation.lazy.grid.LazyGridItemScope) -> Unit {
    @Composable
    override fun invoke(p1: LazyGridItemScope) {
    Note(
        when {
            // A non-empty query wins over the filter, so "hidden" only picks the text when the
            // query is empty.
            q.isNotEmpty() -> stringResource(R.string.apps_no_match, q)
            filter == "hidden" -> stringResource(R.string.apps_hidden_none)
            else -> stringResource(R.string.content_no_android_apps)
        },
    )
    }
}
