/*
 * Routes IME key events to SessionActivity.dispatchImeKeyEvent and returns its handled flag.
 */
package com.taldevik.launcher

import android.view.KeyEvent

internal class SessionActivityImeKeyListener(val activity: SessionActivity) : (KeyEvent) -> Boolean {
    override fun invoke(p1: KeyEvent) = activity.dispatchImeKeyEvent(p1)
}
