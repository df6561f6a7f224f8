package com.taldevik.launcher.input

/**
 * Sink for the events produced by input actions.
 */
interface InputOutput {
    fun key(code: Int, down: Boolean)
    fun button(code: Int, down: Boolean)

    /** Relative pointer motion. */
    fun pointer(dx: Float, dy: Float)
    fun scroll(steps: Int)

    /** Horizontal wheel steps; ignored by default. */
    fun scrollHorizontal(steps: Int) = Unit
    /**
     * Implementations that ignore roles need only this; the role overload forwards here by
     * default.
     */
    fun command(command: InputCommand)

    /** Command for a specific role; by default the role is ignored. */
    fun command(command: InputCommand, role: InputRole) = command(command)
    fun requestMotion()
}
