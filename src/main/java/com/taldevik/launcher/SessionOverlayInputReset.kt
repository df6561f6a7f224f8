/*
 * Cancels back/QAM, home-button and touch-gesture input and stops on-screen key editing while any
 * overlay, picture-in-picture UI or a suspended session is active.
 */
package com.taldevik.launcher

import com.taldevik.launcher.input.HomeButtonShortcuts
import com.taldevik.launcher.session.SessionState

/** Resets hardware/touch input once an overlay suppresses underlying session input. */
internal class SessionOverlayInputReset(
    private val activity: SessionActivity,
) {
    fun execute() {
        // Does nothing when every one of these flags is false.
        if (activity.drawerOpen || activity.pcKeyboardOpen || activity.achievementsOpen ||
            activity.gestureSettingsOpen || activity.pipUi || SessionState.suspended
        ) {
            activity.backQamInput.cancel()
            HomeButtonShortcuts.cancel(activity)
            activity.cancelTouchGestures()
            activity.screenKeys?.stopEditing()
        }
    }
}
