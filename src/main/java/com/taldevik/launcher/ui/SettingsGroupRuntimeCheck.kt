/*
 * Runs the supplied composable slot inside a column, always passing false as its flag.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable
private fun ColumnScope.SettingsGroupRuntimeCheck(runtimeCheck: @Composable (Boolean) -> Unit) {
    runtimeCheck(false)
}
