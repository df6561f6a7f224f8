package com.taldevik.launcher.input

/** Receives the mouse a gamepad drives through [PadMouse]. Buttons are Linux codes (272 left). */
interface PadMouseListener {
    /** Move the pointer by these pixels. */
    fun onMove(dx: Float, dy: Float) {}
    fun onButton(button: Int, pressed: Boolean) {}
    /** Wheel clicks, vertical (positive away from the user) and horizontal. */
    fun onWheel(vertical: Int, horizontal: Int) {}
}
