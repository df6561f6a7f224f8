/*
 * Maps a second-screen mode to the activity's composable bottom panel, or null when the activity
 * gives none.
 */
package com.taldevik.launcher

import androidx.compose.runtime.Composable
import com.taldevik.launcher.input.SecondScreenMode

internal class SessionActivityBottomPanelRef(
    private val activity: SessionActivity,
) : Function1<SecondScreenMode, (@Composable () -> Unit)?> {
    override fun invoke(mode: SecondScreenMode): (@Composable () -> Unit)? = activity.bottomPanel(mode)
}
