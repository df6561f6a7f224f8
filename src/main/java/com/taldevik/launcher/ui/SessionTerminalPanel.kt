package com.taldevik.launcher.ui

import android.content.Context
import android.widget.FrameLayout
import com.taldevik.launcher.input.GuestKeys
import com.taldevik.launcher.input.KeyboardHost
import com.taldevik.launcher.session.BottomDesktop

/**
 * The second screen's terminal: typing goes to the guest through [BottomDesktop], with the
 * system keyboard raised by [showKeyboard].
 */
internal class SessionTerminalPanel(context: Context) : FrameLayout(context) {
    private val keyboardHost = KeyboardHost(
        context,
        { event -> GuestKeys.send(event) { evdev, down -> BottomDesktop.sendKey(evdev, down) } },
        BottomDesktop::sendText,
    )

    init {
        addView(keyboardHost, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /** Raises the system keyboard for the terminal. */
    fun showKeyboard() {
        keyboardHost.show()
    }
}
