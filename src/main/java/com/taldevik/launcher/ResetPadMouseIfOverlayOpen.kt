/*
 * Resets the pad mouse whenever the keyboard, drawer or achievements is open.
 */
package com.taldevik.launcher

fun resetPadMouseIfOverlayOpen(activity: SessionActivity) {
    if (activity.pcKeyboardOpen || activity.drawerOpen || activity.achievementsOpen) {
        activity.padMouse.reset()
    }
}
