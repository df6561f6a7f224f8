/*
 * Recognises left and right controllers by vendor and product id and translates their raw scan
 * codes. Codes become standard gamepad key codes for normal input, or VR button bit flags.
 * normalize rebuilds a KeyEvent with the mapped key code and leaves other devices' events
 * untouched. A shared pair of device ids, guarded by an owner token, tells rumble callers which
 * controller serves each VR rumble slot.
 */
package com.taldevik.launcher.input

import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent

object JoyCon {
    const val LEFT = 0
    const val RIGHT = 1

    private const val VENDOR = 0x057E
    private const val PRODUCT_LEFT = 0x2006
    private const val PRODUCT_RIGHT = 0x2007

    /**
     * Raw scan codes matched by padKey, isRail and vrButton.
     */
    private const val BTN_SOUTH = 0x130
    private const val BTN_EAST = 0x131
    private const val BTN_NORTH = 0x133
    private const val BTN_WEST = 0x134
    private const val BTN_Z = 0x135
    private const val BTN_TL = 0x136
    private const val BTN_TR = 0x137
    private const val BTN_TL2 = 0x138
    private const val BTN_TR2 = 0x139
    private const val BTN_SELECT = 0x13A
    private const val BTN_START = 0x13B
    private const val BTN_MODE = 0x13C
    private const val BTN_THUMBL = 0x13D
    private const val BTN_THUMBR = 0x13E
    private const val BTN_DPAD_UP = 0x220
    private const val BTN_DPAD_DOWN = 0x221
    private const val BTN_DPAD_LEFT = 0x222
    private const val BTN_DPAD_RIGHT = 0x223

    /**
     * Single-bit flags, so several held buttons can be ORed into one mask.
     */
    const val VR_TRIGGER = 1
    const val VR_GRIP = 2
    const val VR_A = 4
    const val VR_B = 8
    const val VR_STICK = 16
    const val VR_SYSTEM = 32

    /**
     * Slots 256 and 257 address the device ids at index 0 and 1 of vrDevices.
     */
    const val VR_RUMBLE_SLOT = 256

    /**
     * -1 marks a slot with no device.
     */
    private val NO_VR_DEVICES = intArrayOf(-1, -1)
    /**
     * Volatile lets vrRumbleDevice read without locking while the synchronized setters replace the
     * whole array.
     */
    @Volatile
    private var vrDevices = NO_VR_DEVICES
    /**
     * Only the owner that last set the devices can clear them; a clear from any other owner is
     * ignored.
     */
    private var vrOwner: Any? = null

    @JvmStatic
    fun vrRumbleDevice(slot: Int): Int? =
        when (slot) {
            // A known slot may still yield -1 when no device is set; unknown slots give null.
            VR_RUMBLE_SLOT -> vrDevices[0]
            VR_RUMBLE_SLOT + 1 -> vrDevices[1]
            else -> null
        }

    @Synchronized
    internal fun setVrDevices(owner: Any, devices: IntArray) {
        vrOwner = owner
        vrDevices = devices
    }

    @Synchronized
    internal fun clearVrDevices(owner: Any) {
        if (vrOwner !== owner) return
        vrOwner = null
        vrDevices = NO_VR_DEVICES
    }

    @JvmStatic
    fun side(device: InputDevice?): Int = when {
        // Null, virtual and unrecognised devices give -1, which the other functions treat as no
        // side.
        device == null || device.isVirtual || device.vendorId != VENDOR -> -1
        device.productId == PRODUCT_LEFT -> LEFT
        device.productId == PRODUCT_RIGHT -> RIGHT
        else -> -1
    }

    @JvmStatic
    fun stickAxes(side: Int, device: InputDevice, source: Int): IntArray =
        when {
            // The left side always uses X/Y. The right side uses RX/RY if the device reports a
            // range for them on this source, otherwise Z/RZ.
            side == LEFT -> intArrayOf(MotionEvent.AXIS_X, MotionEvent.AXIS_Y)
            device.getMotionRange(MotionEvent.AXIS_RX, source) != null ->
                intArrayOf(MotionEvent.AXIS_RX, MotionEvent.AXIS_RY)
            else -> {
                intArrayOf(MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ)
            }
        }

    @JvmStatic
    fun normalize(event: KeyEvent): KeyEvent {
        val side = side(event.device)
        if (side < 0) return event
        // A padKey result of 0 means no mapping. Otherwise the event is copied with every field
        // kept except the key code.
        val keyCode = padKey(side, event.scanCode)
        if (keyCode == 0 || keyCode == event.keyCode) return event
        return KeyEvent(
            event.downTime,
            event.eventTime,
            event.action,
            keyCode,
            event.repeatCount,
            event.metaState,
            event.deviceId,
            event.scanCode,
            event.flags,
            event.source,
        )
    }

    /**
     * Each side maps only its own buttons, and anything else gives 0. For example, right BTN_SOUTH
     * gives KEYCODE_BUTTON_A.
     */
    internal fun padKey(side: Int, scanCode: Int): Int = if (side == LEFT) {
        when (scanCode) {
            BTN_Z -> KeyEvent.KEYCODE_BUTTON_Z
            BTN_TL -> KeyEvent.KEYCODE_BUTTON_L1
            BTN_TL2 -> KeyEvent.KEYCODE_BUTTON_L2
            BTN_SELECT -> KeyEvent.KEYCODE_BUTTON_SELECT
            BTN_THUMBL -> KeyEvent.KEYCODE_BUTTON_THUMBL
            BTN_DPAD_UP -> KeyEvent.KEYCODE_DPAD_UP
            BTN_DPAD_DOWN -> KeyEvent.KEYCODE_DPAD_DOWN
            BTN_DPAD_LEFT -> KeyEvent.KEYCODE_DPAD_LEFT
            BTN_DPAD_RIGHT -> KeyEvent.KEYCODE_DPAD_RIGHT
            else -> 0
        }
    } else if (side == RIGHT) {
        when (scanCode) {
            BTN_SOUTH -> KeyEvent.KEYCODE_BUTTON_A
            BTN_EAST -> KeyEvent.KEYCODE_BUTTON_B
            BTN_NORTH -> KeyEvent.KEYCODE_BUTTON_Y
            BTN_WEST -> KeyEvent.KEYCODE_BUTTON_X
            BTN_TR -> KeyEvent.KEYCODE_BUTTON_R1
            BTN_TR2 -> KeyEvent.KEYCODE_BUTTON_R2
            BTN_START -> KeyEvent.KEYCODE_BUTTON_START
            BTN_MODE -> KeyEvent.KEYCODE_BUTTON_MODE
            BTN_THUMBR -> KeyEvent.KEYCODE_BUTTON_THUMBR
            else -> 0
        }
    } else {
        0
    }

    /**
     * True for TR/TR2 on the left unit and TL/TL2 on the right one; false for any other side.
     */
    @JvmStatic
    fun isRail(side: Int, scanCode: Int): Boolean =
        if (side == LEFT) {
            scanCode == BTN_TR ||
                scanCode == BTN_TR2
        } else {
            side == RIGHT && (scanCode == BTN_TL || scanCode == BTN_TL2)
        }

    /**
     * Returns one VR flag per scan code, or 0. On the left unit the d-pad stands in for face
     * buttons: up/left give VR_B, down/right give VR_A.
     */
    internal fun vrButton(side: Int, scanCode: Int): Int =
        if (side == RIGHT) {
            when (scanCode) {
                BTN_SOUTH, BTN_EAST -> VR_A
                BTN_NORTH, BTN_WEST, BTN_START -> VR_B
                BTN_TL, BTN_TR, BTN_TL2 -> VR_GRIP
                BTN_TR2 -> VR_TRIGGER
                BTN_MODE -> VR_SYSTEM
                BTN_THUMBR -> VR_STICK
                else -> 0
            }
        } else if (side == LEFT) {
            when (scanCode) {
                BTN_THUMBL -> VR_STICK
                BTN_Z -> VR_SYSTEM
                BTN_TL, BTN_TR, BTN_TR2 -> VR_GRIP
                BTN_TL2 -> VR_TRIGGER
                BTN_SELECT -> VR_B
                else -> when (scanCode) {
                    BTN_DPAD_UP, BTN_DPAD_LEFT -> VR_B
                    BTN_DPAD_DOWN, BTN_DPAD_RIGHT -> VR_A
                    else -> 0
                }
            }
        } else {
            0
        }
}
