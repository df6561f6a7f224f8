/*
 * A closed set of things an input can be bound to: nothing, a command, key codes, directional
 * keys, a mouse button, pointer motion, scrolling or native handling.
 */
package com.taldevik.launcher.input

sealed interface InputAction {
    data object Disabled : InputAction

    data class Command(val command: InputCommand) : InputAction

    data class Keys(val codes: List<Int>) : InputAction

    /**
     * Holds one key code per direction; diagonals is optional and null unless given.
     */
    data class Directions(
        val up: Int,
        val right: Int,
        val down: Int,
        val left: Int,
        val diagonals: List<Int>? = null,
    ) : InputAction

    data class MouseButton(val code: Int) : InputAction

    data class Pointer(val speed: Float = 900f) : InputAction

    data class Scroll(val speed: Float = 10f, val horizontal: Boolean = false) : InputAction

    data class Native(val target: InputControl? = null) : InputAction
}
