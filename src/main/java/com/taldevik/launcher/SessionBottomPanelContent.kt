/*
 * Composable that draws the bottom session panel for a second-screen mode, using the set of
 * actions the activity supplies.
 */
package com.taldevik.launcher

import androidx.compose.runtime.Composable

import com.taldevik.launcher.input.SecondScreenMode
import com.taldevik.launcher.ui.BottomSessionPanel

@Composable
fun SessionBottomPanelContent(mode: SecondScreenMode, activity: SessionActivity) {
    BottomSessionPanel(mode, activity.bottomActions())
}
