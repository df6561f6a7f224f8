package com.taldevik.launcher.input

import android.os.Build
import android.view.InputDevice
import android.view.KeyCharacterMap
import android.view.KeyEvent

/**
 * Turns the `KeyEvent.KEYCODE_BACK` that Android produces for a mouse's back button
 * into a guest right-click, held for as long as the Back key is down.
 */
internal class MouseBackInput(
    /** Sends the guest right button down (`true`) / up (`false`). */
    private val sendRight: (Boolean) -> Unit,
    /** Whether an external mouse is currently attached. */
    private val mouseAttached: () -> Boolean,
) {
    /** Devices whose Back press is currently held as a right-click. */
    private val held = mutableSetOf<Int>()

    /** @return true when the event was consumed. */
    fun onKeyEvent(event: KeyEvent, toGuest: Boolean): Boolean {
        if (event.keyCode != KeyEvent.KEYCODE_BACK) return false
        val device = event.deviceId
        val mouseSyn = isFromMouse(event)
        val injected = isInjectedBack(event)
        // Once a device is held, its release is swallowed even if toGuest has since turned false,
        // so the guest right button is never left down.
        if (device in held && (mouseSyn || injected)) {
            // The release of a Back already folded into a right-click.
            if (event.action == KeyEvent.ACTION_UP) {
                held.remove(device)
                // The guest button goes up only when the last held device lets go. Two devices
                // pressing Back together give one down and one up.
                if (held.isEmpty()) sendRight(false)
            }
            return true
        }
        // Only the first down starts a press. Auto-repeats from a held device are consumed by the
        // branch above.
        if (event.action != KeyEvent.ACTION_DOWN || event.repeatCount > 0 || !toGuest) return false
        // An injected Back only counts as a mouse button while a mouse is attached.
        if (!mouseSyn && !(injected && mouseAttached())) return false
        // Down is sent only for the first device, matching the single up sent when the set
        // empties.
        if (held.isEmpty()) sendRight(true)
        held += device
        return true
    }

    /** Releases any held right-click. */
    fun cancel() {
        if (held.isEmpty()) return
        held.clear()
        sendRight(false)
    }

    /** Drops the removed device's press (and the injected one once no mouse is left),
     * releasing the right-click when nothing is held any more. */
    fun onDeviceRemoved(deviceId: Int) {
        if (held.isEmpty()) return
        held.remove(deviceId)
        // Injected presses are keyed by KeyCharacterMap.VIRTUAL_KEYBOARD (-1), since no real
        // device owns them. That entry stays until no mouse is attached.
        if (!mouseAttached()) held.remove(-1)
        if (held.isEmpty()) sendRight(false)
    }

    companion object {
        // "virtual" as a whole word in a device name.
        private val VIRTUAL_NAME = Regex("\\bvirtual\\b", RegexOption.IGNORE_CASE)

        /** Whether [event] comes from a mouse source. */
        fun isFromMouse(event: KeyEvent): Boolean =
            event.isFromSource(InputDevice.SOURCE_MOUSE) ||
                event.isFromSource(InputDevice.SOURCE_MOUSE_RELATIVE)

        /** Whether [event] was injected without a device and is not a virtual hard key. */
        fun isInjectedBack(event: KeyEvent): Boolean =
            event.deviceId == KeyCharacterMap.VIRTUAL_KEYBOARD &&
                (event.flags and KeyEvent.FLAG_VIRTUAL_HARD_KEY) == 0

        /** Whether [device] is a real external mouse. */
        fun isExternalMouse(device: InputDevice?): Boolean {
            if (device == null || device.isVirtual) return false
            if (PadBridge.isSystemVirtualInputName(device.name)) return false
            if (declaresVirtual(device.name)) return false
            if (PadBridge.isFromController(device)) return false
            // InputDevice.isExternal exists only from API 29, so older releases skip this check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !device.isExternal) return false
            if (!device.supportsSource(InputDevice.SOURCE_MOUSE_RELATIVE) &&
                !device.supportsSource(InputDevice.SOURCE_MOUSE)
            ) return false
            // A device that reports a mouse source but also a touchscreen or touchpad is not
            // counted as a mouse.
            if (device.supportsSource(InputDevice.SOURCE_TOUCHSCREEN)) return false
            if (device.supportsSource(InputDevice.SOURCE_TOUCHPAD)) return false
            return true
        }

        /** Whether [name] declares the device virtual. */
        fun declaresVirtual(name: String?): Boolean {
            if (name == null) return false
            return VIRTUAL_NAME.containsMatchIn(name)
        }

        /** The first external mouse that does not share vendor and product id with a
         * controller in [devices]. */
        fun externalMouse(devices: List<InputDevice>): InputDevice? {
            val present = devices.filterNotNull()
            val mastered = present.filter { PadBridge.isFromController(it) }
            return present.firstOrNull { device ->
                isExternalMouse(device) && mastered.none { live ->
                    live.vendorId != 0 && live.vendorId == device.vendorId &&
                        live.productId == device.productId
                }
            }
        }
    }
}
