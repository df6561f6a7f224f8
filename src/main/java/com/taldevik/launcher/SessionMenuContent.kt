/*
 * Composes the session menu with a screen-effects target only while the drawer is open or pinned.
 */
package com.taldevik.launcher

import androidx.compose.runtime.Composable

/** Shows the session menu on the second screen. */
internal class SessionMenuContent(private val activity: SessionActivity) {
  @Composable
  fun Content() {
    val target = if (activity.drawerOpen || activity.drawerPinned) activity.screenEffectsTarget else null
    // Only the "auto" target gets a profile id.
    val profileId = if (target == "auto") activity.currentScreenEffectsProfileId() else null
    activity.SessionMenu(true, profileId, target)
  }
}
