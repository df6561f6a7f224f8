package com.taldevik.launcher.session

import android.view.Display

// Off the default display, a known display state decides instead of the interactive flag.
fun sessionScreenOn(
    onDefaultDisplay: Boolean,
    interactive: Boolean,
    displayState: Int?,
): Boolean {
    // On the default display, or with no usable display state, the interactive flag decides.
    if (onDefaultDisplay || displayState == null || displayState == Display.STATE_UNKNOWN) return interactive
    // DOZE, OFF and other states count as screen off.
    return displayState == Display.STATE_ON || displayState == Display.STATE_VR ||
        displayState == Display.STATE_ON_SUSPEND
}

/**
 * A visible XR surface is enough; a panel also needs its screen on.
 */
fun sessionHasVisibleSurface(
    panelVisible: Boolean,
    screenOn: Boolean,
    xrVisible: Boolean,
): Boolean = xrVisible || (panelVisible && screenOn)
