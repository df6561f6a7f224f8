/*
 * Suspending wrapper that delegates the desktop keyboard button refresh to the session activity.
 */
package com.taldevik.launcher

suspend fun refreshDesktopKeyboardButton(activity: SessionActivity) {
    activity.updateDesktopKeyboardButton()
}
