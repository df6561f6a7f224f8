/*
 * Tracks which input devices are holding a Home key, so that setPressed(true) fires with the first
 * device and setPressed(false) only when the last one lets go. onKeyEvent receives every key event
 * and returns whether it consumed it. cancel and onDeviceRemoved drop held presses and call
 * onCancel before setPressed(false). A cancelled device stays tracked until its key-up, so the
 * rest of that press is still consumed.
 */
package com.taldevik.launcher.input

import android.os.Build
import android.view.KeyEvent

class HomeGuideInput(
    private val setPressed: (Boolean) -> Unit,
    private val onCancel: () -> Unit = {},
) {
    // Device ids currently holding Home.
    private val presses = mutableSetOf<Int>()
    // Device ids whose press was cancelled but whose key-up has not arrived yet.
    private val cancelled = mutableSetOf<Int>()

    fun onKeyEvent(event: KeyEvent, enabled: Boolean): Boolean {
        if (!isHome(event.keyCode)) return false

        // On one device model a quick-menu button reports this scan code as Home. Its down cancels
        // held presses, and none of its events are consumed.
        if (isQuickMenuKey(event)) {
            if (event.action == KeyEvent.ACTION_DOWN) cancel()
            return false
        }

        // Disabling cancels held presses first, so their later up still returns true through
        // cancelled.
        if (!enabled) cancel()

        val deviceId = event.deviceId
        when (event.action) {
            KeyEvent.ACTION_DOWN -> {
                // Auto-repeat downs never start a press. They are consumed only while this
                // device's press is live or cancelled.
                if (event.repeatCount > 0) return deviceId in presses || deviceId in cancelled
                // A fresh down clears any stale cancellation, so it counts as a new press.
                cancelled.remove(deviceId)
                if (!enabled || event.isCanceled) return false
                if (deviceId in presses) return true
                presses += deviceId
                if (presses.size == 1) setPressed(true)
                return true
            }

            KeyEvent.ACTION_UP -> {
                val wasPressed = presses.remove(deviceId)
                val wasCancelled = cancelled.remove(deviceId)
                // With two pads holding Home, the first up leaves presses non-empty and fires
                // nothing; the second up calls setPressed(false).
                if (wasPressed && presses.isEmpty()) setPressed(false)
                return wasPressed || wasCancelled
            }
        }

        return deviceId in presses || deviceId in cancelled
    }

    // Moves every held press into cancelled. The callbacks fire only if something was held.
    fun cancel() {
        val wasPressed = presses.isNotEmpty()
        cancelled += presses
        presses.clear()
        if (wasPressed) {
            onCancel()
            setPressed(false)
        }
    }

    // Callbacks fire only if the removed device was the last one holding Home.
    fun onDeviceRemoved(deviceId: Int) {
        cancelled.remove(deviceId)
        if (presses.remove(deviceId) && presses.isEmpty()) {
            onCancel()
            setPressed(false)
        }
    }

    companion object {
        private const val DUO_QUICK_MENU_SCAN_CODE = 194

        fun isHome(keyCode: Int): Boolean =
            keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_MOVE_HOME

        fun isQuickMenuKey(event: KeyEvent): Boolean =
            event.scanCode == DUO_QUICK_MENU_SCAN_CODE &&
                "Retroid Pocket Duo".equals(Build.MODEL, ignoreCase = true)
    }
}
