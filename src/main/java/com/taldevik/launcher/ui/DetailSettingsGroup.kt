package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/** Settings group content: the Proton options. */
internal class DetailSettingsGroup(
    private val protonOptions: @Composable () -> Unit,
) {

    @Composable
    operator fun invoke(
        scope: ColumnScope,
    ) {
        // The scope is never read.
        protonOptions()
    }

}
