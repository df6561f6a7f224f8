/*
 * Composable function value returning the label that appsFilterLabel gives for a filter.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable

private object AppsFilterLabelContent : @Composable (String) -> String {
    @Composable
    override fun invoke(filter: String) = appsFilterLabel(filter)
}
