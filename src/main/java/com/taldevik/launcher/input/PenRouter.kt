package com.taldevik.launcher.input

/** Decides where a pen's (stylus') events go. */
object PenRouter {
    enum class Route {
        /** Handled like a finger. */
        TOUCH,
        /** An absolute pen on the game's surface. */
        PEN,
        /** Moves the pointer by its motion, like a touchpad. */
        RELATIVE,
    }

    /**
     * With the app's UI over the game or the "touch" pen mode, the pen is a finger. Where the
     * game is not under the pen (output on the glasses) or the game holds the pointer, it can
     * only move the pointer relatively; otherwise it is an absolute pen.
     */
    fun decide(uiBlocksTouch: Boolean, mode: String, outputElsewhere: Boolean, pointerLocked: Boolean): Route = when {
        uiBlocksTouch || mode == "touch" -> Route.TOUCH
        outputElsewhere || pointerLocked -> Route.RELATIVE
        else -> Route.PEN
    }
}
