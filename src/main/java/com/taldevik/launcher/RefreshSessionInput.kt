package com.taldevik.launcher

import com.taldevik.launcher.input.HomeButtonShortcuts
import com.taldevik.launcher.session.SessionState

/**
 * Re-syncs controller, back-tap and touch input with the overlays that can
 * currently own input.
 */
internal fun SessionActivity.refreshSessionInput() {
    updateOnScreenControls()
    refreshAirTriggers()
    // The pad bridge only feeds the session while nothing else owns the controller.
    padBridge?.setInputEnabled(
        resumed && !menuOwnsController && !pcKeyboardOpen && !achievementsOpen &&
            !gestureSettingsOpen && !inputSettingsOpen && !pipUi && !appTextFocus &&
            !SessionState.suspended,
    )
    // The drawer a back tap opened has closed: drop the pending back-tap state.
    if (!drawerOpen && backTapOpenedDrawer) {
        backTaps.cancel()
        backQamInput.cancelTap()
        backTapOpenedDrawer = false
    }
    // Unlike the pad-bridge check, this ignores resumed and menuOwnsController.
    val menuOwnsInput = pcKeyboardOpen || achievementsOpen || gestureSettingsOpen ||
        inputSettingsOpen || pipUi || appTextFocus || SessionState.suspended
    if (drawerOpen || menuOwnsInput) {
        // Keep the back taps alive only for a drawer they opened themselves.
        if (menuOwnsInput || !backTapOpenedDrawer) backTaps.cancel()
        // Keeps the quick-access tap only for a drawer the back tap opened, while no menu owns
        // input.
        backQamInput.cancel(backTapOpenedDrawer && !menuOwnsInput)
        HomeButtonShortcuts.cancel(this)
        cancelTouchGestures()
    }
}
