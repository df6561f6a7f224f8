/*
 * Hands ProgressLabel the progress value, a 13 sp size and a lambda that renders
 * OutlineButtonLabel with whatever modifier it receives.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal class OutlineButtonContent(
    private val progress: Float?,
    private val text: String,
) {
    @Composable
    fun RowScope.invoke() {
        ProgressLabel({ m -> OutlineButtonLabel(text = text)(m) }, progress, 13.sp)
    }
}
