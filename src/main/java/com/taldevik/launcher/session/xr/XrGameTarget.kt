package com.taldevik.launcher.session.xr

import android.view.KeyEvent

/** No text field: keys go to the game through the menu host. */
class XrGameTarget(private val host: XrMenuHost) : XrKeyTarget {
    override fun type(text: String) = host.xrTypeText(text)

    /**
     * Backspace and enter reach the game as single key taps, not as text.
     */
    override fun backspace() = host.xrTapKey(KeyEvent.KEYCODE_DEL)

    override fun enter() = host.xrTapKey(KeyEvent.KEYCODE_ENTER)
}
