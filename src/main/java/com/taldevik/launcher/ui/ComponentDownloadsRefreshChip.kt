/*
 * Renders a single chip whose label and enabled state follow checking, so refresh cannot be
 * clicked while checking is true.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R

class ComponentDownloadsRefreshChip(
    private val checking: Boolean,
    private val track: (String) -> Modifier,
    private val onRefresh: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // The second argument is always false, and the modifier is built by calling track with a
        // fixed tag on each composition.
        ValueChip(
            stringResource(if (checking) R.string.common_checking else R.string.stores_refresh), false,
            enabled = !checking, modifier = track("cmp-download-refresh"), onClick = onRefresh,
        )
    }
}
