package com.taldevik.launcher.input

// Pad button codes, indexed by InputControl ordinal.
private val padButtons = intArrayOf(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 12, 13)
/**
 * Sticks report X here and Y through secondValue. Controls past the end of padButtons read 0, and
 * reordering InputControl changes their codes.
 */
internal fun PadState.value(control: InputControl): Float = when (control) {
    InputControl.UP -> if (up) 1f else 0f
    InputControl.RIGHT -> if (right) 1f else 0f
    InputControl.DOWN -> if (down) 1f else 0f
    InputControl.LEFT -> if (left) 1f else 0f
    InputControl.LT -> leftTrigger
    InputControl.RT -> rightTrigger
    InputControl.LS -> leftX
    InputControl.RS -> rightX
    else -> if (control.ordinal < padButtons.size && isDown(padButtons[control.ordinal])) 1f else 0f
}
internal fun PadState.secondValue(control: InputControl): Float = when (control) {
    InputControl.LS -> leftY
    InputControl.RS -> rightY
    else -> 0f
}
/**
 * Merges several sources: digital inputs OR together above 0.5, triggers keep the maximum, sticks
 * keep the longer vector, so LS (0.3, 0.4) beats (0.4, 0).
 */
internal fun PadState.add(control: InputControl, x: Float, y: Float = 0f) {
    when (control) {
        InputControl.UP -> up = up || x > 0.5f
        InputControl.RIGHT -> right = right || x > 0.5f
        InputControl.DOWN -> down = down || x > 0.5f
        InputControl.LEFT -> left = left || x > 0.5f
        InputControl.LT -> leftTrigger = maxOf(leftTrigger, x)
        InputControl.RT -> rightTrigger = maxOf(rightTrigger, x)
        InputControl.LS -> if (x * x + y * y > leftX * leftX + leftY * leftY) { leftX = x; leftY = y }
        InputControl.RS -> if (x * x + y * y > rightX * rightX + rightY * rightY) { rightX = x; rightY = y }
        else -> if (control.ordinal < padButtons.size && x > 0.5f) press(padButtons[control.ordinal], true) else Unit
    }
}
