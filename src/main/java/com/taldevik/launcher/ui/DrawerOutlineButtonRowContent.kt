/*
 * Puts the outline button caption inside ProgressLabel with the optional progress, at the
 * caption's own 13 sp size.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.DrawerOutlineButtonRowContent(text: String, progress: Float?) {
    ProgressLabel(
        { modifier -> DrawerOutlineButtonLabel(text, modifier) },
        progress,
        13.sp,
    )
}
