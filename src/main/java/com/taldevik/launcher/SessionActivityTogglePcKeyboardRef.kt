/*
 * Wraps a SessionActivity as a no-argument function that calls togglePcKeyboard each time.
 */
package com.taldevik.launcher

import kotlin.Unit

internal class SessionActivityTogglePcKeyboardRef(@JvmField val activity: SessionActivity) : Function0<Unit> {
    override fun invoke() {
        activity.togglePcKeyboard()
    }
}
