/*
 * Composable function value returning the label appsSortLabel gives a sort key.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable

private object AppsSortLabelContent : @Composable (String) -> String {
    @Composable
    override fun invoke(sort: String) = appsSortLabel(sort)
}
