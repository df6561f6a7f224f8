/*
 * Renders the supplied runtime check once and passes false, since no row follows it.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable
internal fun ColumnScope.SetupRuntimeCheckGroup(runtimeCheck: @Composable (Boolean) -> Unit) {
    runtimeCheck(false)
}
