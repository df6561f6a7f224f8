/*
 * Draws the protonOptions content each time it is invoked within a column scope.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

private class SettingsGroupProtonOptions(
    private val protonOptions: @Composable () -> Unit,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        protonOptions()
    }
}
