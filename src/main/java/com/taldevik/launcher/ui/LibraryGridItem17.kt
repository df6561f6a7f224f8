package com.taldevik.launcher.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R

/**
 * Library grid item: the toggle row when it sits at the split, otherwise the
 * "not installed" section label.
 */
@Composable
fun LazyGridItemScope.LibraryGridItem17(toggleAt: ToggleAt, toggleRow: @Composable () -> Unit) {
    // Any ToggleAt other than SPLIT falls to the label, so the toggle row appears here only at the
    // split.
    if (toggleAt == ToggleAt.SPLIT) {
        toggleRow()
    } else {
        SectionLabel(stringResource(R.string.stores_section_not_installed))
    }
}
