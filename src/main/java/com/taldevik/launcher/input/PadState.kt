package com.taldevik.launcher.input

/**
 * One gamepad report: digital buttons as a bit set indexed by button code (0 A, 1 B, 2 X, 3 Y,
 * 4 LB, 5 RB, 6 Select, 7 Start, 8 L3, 9 R3, 12 Guide, 13 QAM), the d-pad, both triggers (0..1)
 * and both sticks (-1..1, y down).
 */
class PadState {
    var buttons = 0
    var up = false
    var right = false
    var down = false
    var left = false
    var leftTrigger = 0f
    var rightTrigger = 0f
    var leftX = 0f
    var leftY = 0f
    var rightX = 0f
    var rightY = 0f

    fun isDown(code: Int): Boolean = buttons and (1 shl code) != 0

    fun press(code: Int, pressed: Boolean) {
        buttons = if (pressed) buttons or (1 shl code) else buttons and (1 shl code).inv()
    }

    fun clear() {
        buttons = 0
        up = false; right = false; down = false; left = false
        leftTrigger = 0f; rightTrigger = 0f
        leftX = 0f; leftY = 0f; rightX = 0f; rightY = 0f
    }

    fun copyFrom(other: PadState) {
        buttons = other.buttons
        up = other.up; right = other.right; down = other.down; left = other.left
        leftTrigger = other.leftTrigger; rightTrigger = other.rightTrigger
        leftX = other.leftX; leftY = other.leftY; rightX = other.rightX; rightY = other.rightY
    }

    /** ORs [other] in: buttons and d-pad together, the larger trigger, the longer stick. */
    fun merge(other: PadState) {
        buttons = buttons or other.buttons
        up = up || other.up; right = right || other.right
        down = down || other.down; left = left || other.left
        leftTrigger = maxOf(leftTrigger, other.leftTrigger)
        rightTrigger = maxOf(rightTrigger, other.rightTrigger)
        if (other.leftX * other.leftX + other.leftY * other.leftY > leftX * leftX + leftY * leftY) {
            leftX = other.leftX; leftY = other.leftY
        }
        if (other.rightX * other.rightX + other.rightY * other.rightY > rightX * rightX + rightY * rightY) {
            rightX = other.rightX; rightY = other.rightY
        }
    }

    val neutral: Boolean
        get() = buttons == 0 && !up && !right && !down && !left && leftTrigger == 0f &&
            rightTrigger == 0f && leftX == 0f && leftY == 0f && rightX == 0f && rightY == 0f

    override fun equals(other: Any?): Boolean = other is PadState && buttons == other.buttons &&
        up == other.up && right == other.right && down == other.down && left == other.left &&
        leftTrigger == other.leftTrigger && rightTrigger == other.rightTrigger &&
        leftX == other.leftX && leftY == other.leftY && rightX == other.rightX && rightY == other.rightY

    override fun hashCode(): Int = buttons * 31 + leftX.hashCode() + rightX.hashCode()

    companion object {
        const val A = 0
        const val B = 1
        const val X = 2
        const val Y = 3
        const val LB = 4
        const val RB = 5
        const val SELECT = 6
        const val START = 7
        const val L3 = 8
        const val R3 = 9
        const val GUIDE = 12
        const val QAM = 13
    }
}
