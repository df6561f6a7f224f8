/*
 * Turns analog trigger pulls from joystick motion events into synthesized L2/R2 key presses for
 * controllers that do not send trigger keys themselves. onMotion feeds each trigger's value into
 * update, which waits KEY_WAIT_MS after a pull crosses PRESS and then lets press dispatch a
 * down/up pair. Once a device sends any native L2/R2 key, nativeKey adds it to keyed, and its
 * motion is ignored from then on. cancel drops pending presses and all per-device state.
 */
package com.taldevik.launcher.input

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent

class TriggerKeys(private val dispatch: (KeyEvent) -> Unit) {

    /**
     * True only while press is dispatching, so the receiver can tell synthesized events from real
     * ones.
     */
    var synthesizing = false
        private set
    private val handler = Handler(Looper.getMainLooper())
    private val pulls = HashMap<Int, Pull>()
    private val keyed = HashSet<Int>()

    /**
     * Returns true, reporting the event as handled, only when a synthesized press is outstanding
     * for that trigger; the UP clears it.
     */
    fun nativeKey(event: KeyEvent): Boolean {
        val i = index(event.keyCode) ?: return false
        keyed += event.deviceId
        val pull = pulls[event.deviceId] ?: return false
        if (!pull.sent[i]) return false
        if (event.action == KeyEvent.ACTION_UP) pull.sent[i] = false
        return true
    }

    fun onMotion(event: MotionEvent) {
        if (event.source and InputDevice.SOURCE_JOYSTICK != InputDevice.SOURCE_JOYSTICK
            || event.action != MotionEvent.ACTION_MOVE) return
        if (event.deviceId in keyed) return
        val pull = pulls.getOrPut(event.deviceId) { Pull() }

        // Takes the larger of the trigger and brake or gas axis, since a controller may report the
        // pull on either one.
        update(pull, 0, maxOf(event.getAxisValue(MotionEvent.AXIS_LTRIGGER),
                              event.getAxisValue(MotionEvent.AXIS_BRAKE)), event)
        update(pull, 1, maxOf(event.getAxisValue(MotionEvent.AXIS_RTRIGGER),
                              event.getAxisValue(MotionEvent.AXIS_GAS)), event)
    }

    fun cancel() {
        handler.removeCallbacksAndMessages(null)
        pulls.clear()
    }

    private fun update(pull: Pull, i: Int, value: Float, event: MotionEvent) {
        // Hysteresis: a pull presses at 0.6 and releases at 0.3, so a value of 0.5 after 0.7 keeps
        // the trigger held without another press.
        if (!pull.held[i] && value >= PRESS) {
            pull.held[i] = true
            pull.sent[i] = false
            val device = event.deviceId
            val source = event.source
            // Wait briefly so a device that sends its own trigger key events is left alone.
            handler.postDelayed({
                // The identity check skips presses queued before cancel, which replaces the Pull.
                if (device !in keyed && pulls[device] === pull) {
                    pull.sent[i] = true
                    press(CODES[i], device, source)
                }
            }, KEY_WAIT_MS)
        } else if (pull.held[i] && value <= RELEASE) {
            pull.held[i] = false
        }
    }

    private fun press(code: Int, device: Int, source: Int) {
        val now = SystemClock.uptimeMillis()
        synthesizing = true
        try {
            // Down and up share one timestamp, making a zero-length tap.
            dispatch(KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0, 0, device, 0, 0, source))
            dispatch(KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0, 0, device, 0, 0, source))
        } finally {
            synthesizing = false
        }
    }

    private fun index(code: Int): Int? {
        val i = CODES.indexOf(code)
        return if (i < 0) null else i
    }

    private class Pull {
        val held = BooleanArray(2)
        val sent = BooleanArray(2)
    }

    private companion object {
        /**
         * Index 0 is the left trigger and index 1 is the right, matching update's indices.
         */
        private val CODES = intArrayOf(KeyEvent.KEYCODE_BUTTON_L2, KeyEvent.KEYCODE_BUTTON_R2)
        private const val PRESS = 0.6f
        private const val RELEASE = 0.3f
        private const val KEY_WAIT_MS = 40L
    }
}
