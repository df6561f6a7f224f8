package com.taldevik.launcher.input

import android.view.KeyEvent

/**
 * Translates Android key events into the Linux evdev keycodes sent to the guest.
 */
object GuestKeys {
    private const val KEY_ESC: Int = 1
    private const val KEY_LEFTSHIFT: Int = 42

    /** Rewrites a keyboard Escape that Android reported as Back into an Escape key event. */
    fun normalizeKeyboardEscape(event: KeyEvent): KeyEvent =
        if (isKeyboardEscape(event.keyCode, event.scanCode)) {
            // Rebuilt with KEYCODE_ESCAPE but the same scan code and all other fields, so only the
            // key code changes.
            KeyEvent(
                event.downTime,
                event.eventTime,
                event.action,
                KeyEvent.KEYCODE_ESCAPE,
                event.repeatCount,
                event.metaState,
                event.deviceId,
                event.scanCode,
                event.flags,
                event.source,
            )
        } else {
            event
        }

    /**
     * Emit [event] as a keystroke through [sendKey] (evdevCode, down).
     * Returns true if it handled the event.
     */
    fun send(event: KeyEvent, sendKey: (Int, Boolean) -> Unit): Boolean {
        val down = event.action == KeyEvent.ACTION_DOWN
        // Only down and up become keystrokes; any other action is left unhandled.
        if (!down && event.action != KeyEvent.ACTION_UP) return false

        var code = if (isKeyboardEscape(event.keyCode, event.scanCode)) {
            KEY_ESC
        } else {
            EvdevKeys.fromKeyCode(event.keyCode)
        }
        val unicode = event.unicodeChar
        // Nonzero only when the character is a shifted symbol, holding the unshifted character it
        // shares a key with.
        val shiftedSymbol = if (unicode > 0) EvdevKeys.unshiftedChar(unicode) else 0
        if (code <= 0 && unicode > 0) {
            // Fall back to the plain character mapping ("@" -> '2' plus the shift modifier).
            code = EvdevKeys.fromKeyCode(
                EvdevKeys.keycodeForChar(if (shiftedSymbol != 0) shiftedSymbol else unicode),
            )
        }
        // Events without a real device id get shift inferred from the symbol text.
        val shift = if (code > 0 && shiftedSymbol != 0 && event.deviceId <= 0) KEY_LEFTSHIFT else 0
        // The raw scan code is the last resort and runs after shift is decided, so it never gets
        // an inferred shift.
        if (code <= 0 && event.scanCode > 0) {
            code = event.scanCode
        }
        if (code <= 0) return false

        // Shift goes down before the key and comes up after it, so the guest sees the key while
        // shift is held.
        if (down) {
            if (shift != 0) sendKey(shift, true)
            sendKey(code, true)
        } else {
            sendKey(code, false)
            if (shift != 0) sendKey(shift, false)
        }
        return true
    }

    /**
     * Back carrying scan code 1, the evdev Escape code, comes from a physical Escape key.
     */
    fun isKeyboardEscape(keyCode: Int, scanCode: Int): Boolean =
        keyCode == KeyEvent.KEYCODE_BACK && scanCode == KEY_ESC
}
