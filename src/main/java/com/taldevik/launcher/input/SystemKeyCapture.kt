/*
 * Intercepts physical-keyboard shortcuts for one attached owner and forwards them through its send
 * callback. A key down is captured only when it is a first press, the owner reports active, and
 * the key is a Meta key, carries Meta, or is Alt+Tab or Alt+Escape. Captured keys are tracked per
 * device and key code, so their repeats and key-up follow them even if the owner stops being
 * active. Detaching sends synthetic key-ups for held keys, then swallows their leftover events
 * until the real key-up arrives.
 */
package com.taldevik.launcher.input

import android.view.InputDevice
import android.view.KeyEvent

object SystemKeyCapture {
    private var owner: Any? = null
    private var active: () -> Boolean = { false }
    private var send: (KeyEvent) -> Unit = {}
    /**
     * Stores a copy of each captured down event, so detach can build the matching up.
     */
    private val held = HashMap<Pair<Int, Int>, KeyEvent>()

    // Keys released on detach whose remaining events are swallowed until the real key-up arrives
    private val releasing = HashSet<Pair<Int, Int>>()

    /**
     * Reassignable, so the keyboard check can be swapped out.
     */
    internal var isKeyboard: (KeyEvent) -> Boolean = ::fromKeyboard

    fun attach(owner: Any, active: () -> Boolean, send: (KeyEvent) -> Unit) {
        this.owner = owner
        this.active = active
        this.send = send
    }

    fun detach(owner: Any) {
        // A call from any object other than the current owner does nothing.
        if (this.owner !== owner) return
        held.values.forEach { send(KeyEvent.changeAction(it, KeyEvent.ACTION_UP)) }
        releasing += held.keys
        held.clear()
        this.owner = null
        active = { false }
        send = {}
    }

    private fun fromKeyboard(event: KeyEvent): Boolean {
        val device = event.device ?: return false
        return !device.isVirtual && device.keyboardType == InputDevice.KEYBOARD_TYPE_ALPHABETIC
    }

    fun onKeyEvent(event: KeyEvent): Boolean {
        val id = event.deviceId to event.keyCode
        // Repeats and key-ups of a key released on detach are consumed. A fresh first press clears
        // that state, so the new press is judged normally.
        if (event.action != KeyEvent.ACTION_DOWN || event.repeatCount != 0) {
            if (id in releasing) {
                if (event.action == KeyEvent.ACTION_UP) releasing -= id
                return true
            }
        } else {
            releasing -= id
        }
        val handled = when (event.action) {
            KeyEvent.ACTION_DOWN -> {
                (id in held || event.repeatCount == 0 && active() && isKeyboard(event) && captures(event.keyCode, event.metaState))
                    .also { if (it) held[id] = KeyEvent(event) }
            }
            // A key-up is forwarded only if its down was captured.
            KeyEvent.ACTION_UP -> held.remove(id) != null
            else -> false
        }
        if (handled) send(event)
        return handled
    }

    /**
     * For example, Alt+Tab is captured, but Tab alone is not.
     */
    internal fun captures(keyCode: Int, metaState: Int): Boolean =
        keyCode == KeyEvent.KEYCODE_META_LEFT ||
            keyCode == KeyEvent.KEYCODE_META_RIGHT ||
            metaState and KeyEvent.META_META_ON != 0 ||
            metaState and KeyEvent.META_ALT_ON != 0 &&
            (keyCode == KeyEvent.KEYCODE_TAB || keyCode == KeyEvent.KEYCODE_ESCAPE)
}
