/*
 * Draws the session menu on the second screen; while the drawer is open or pinned, a launched
 * effect syncs screen effects for the selected target.
 */
package com.taldevik.launcher

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

internal class SessionActivitySecondScreenMenu(
    private val activity: SessionActivity,
) {
    @Composable
    operator fun invoke() {
        val touchedPid = activity.currentScreenEffectsProfileId()
        val touchedTarget = if (activity.drawerOpen || activity.drawerPinned) activity.screenEffectsTarget else null
        // Only "auto" carries the profile id, so a profile change relaunches the effect for auto
        // alone.
        val synced = if (touchedTarget == "auto") touchedPid else null
        LaunchedEffect(touchedTarget, synced) {
            if (touchedTarget == "auto") {
                activity.syncActiveScreenEffectsProfile()
            } else if (touchedTarget != null) {
                activity.syncScreenEffectsTarget(touchedTarget)
            }
        }
        activity.SessionMenu(true, synced, touchedTarget)
    }
}
