package com.taldevik.launcher.ui

import com.taldevik.launcher.update.AppUpdates

/**
 * What the Updates page knows: the release manifest (null until first read), the followed line,
 * what that line offers against this build, and a running check or install.
 */
data class UpdatesState(
    val manifest: AppUpdates.Manifest? = null,
    val follow: AppUpdates.Follow = AppUpdates.Follow(AppUpdates.Channel.STABLE),
    val offer: AppUpdates.Offer = AppUpdates.Offer.NONE,
    /** A manifest read is running. */
    val checking: Boolean = false,
    /** The last read failed (the cached manifest, if any, is shown). */
    val checkFailed: Boolean = false,
    /** Download/install progress 0..100 of the release being installed; -1 when none. */
    val installPercent: Int = -1,
    /** Why the last install failed, or null. */
    val installError: String? = null,
    /** Installing needs the "install unknown apps" permission first. */
    val needsPermission: Boolean = false,
) {
    /** The rail marks "updates" while an update is offered. */
    val hasUpdate: Boolean get() = offer == AppUpdates.Offer.UPDATE
}
