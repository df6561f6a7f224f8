/*
 * Releases pads first if the PC keyboard is open, then refreshes controls.
 */
package com.taldevik.launcher

fun refreshOnScreenControls(activity: SessionActivity) {
    if (activity.pcKeyboardOpen) {
        activity.releasePads()
    }
    activity.updateOnScreenControls()
}
