/*
 * Calls the section bar slot inside a row with weight 1f, so it takes the space left after
 * unweighted siblings.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
private fun RowScope.SetupPanelPageHeader(sectionBar: @Composable (Modifier) -> Unit) {
    sectionBar(Modifier.weight(1f))
}
