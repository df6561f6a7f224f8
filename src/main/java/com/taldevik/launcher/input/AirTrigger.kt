package com.taldevik.launcher.input

import android.os.Build
import android.view.InputDevice

/** A side trigger of the Nubia controller. */
enum class AirTrigger(
    val keyCode: Int,
    val control: InputControl,
    /** Light pattern shown when this trigger is pressed. */
    val pressLight: Int,
    /** Light pattern shown when this trigger is released. */
    val releaseLight: Int,
) {
    LEFT(137, InputControl.LT, 106, 107),
    RIGHT(138, InputControl.RT, 108, 109),
    ;

    companion object {
        private const val DEVICE_PREFIX = "nubia_tgk"

        /**
         * The trigger keycodes only count on the Nubia controller, never on
         * another pad. Accepts a device named with [DEVICE_PREFIX], or an
         * unnamed built-in keyboard source that has both trigger keycodes.
         */
        internal fun isTriggerDevice(device: InputDevice?): Boolean {
            if (device == null) return false
            if (device.name.startsWith(DEVICE_PREFIX)) return true
            // isExternal needs API 29 (Q); below it only a name starting with DEVICE_PREFIX
            // matches.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                device.name.isEmpty() && !device.isVirtual && !device.isExternal &&
                device.supportsSource(InputDevice.SOURCE_KEYBOARD) &&
                device.hasKeys(LEFT.keyCode, RIGHT.keyCode).all { it }
        }

        /**
         * A trigger keycode from any other device gives null, so the event is not treated as a
         * trigger.
         */
        internal fun of(keyCode: Int, device: InputDevice?): AirTrigger? =
            AirTrigger.entries.firstOrNull { it.keyCode == keyCode }?.takeIf { isTriggerDevice(device) }
    }
}
