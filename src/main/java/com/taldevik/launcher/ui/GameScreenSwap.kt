package com.taldevik.launcher.ui

/**
 * Whether the game screen should be swapped: only when it is requested, the activity has
 * started, the session hasn't ended, nothing is in picture-in-picture, nothing goes out to
 * the glasses and the bottom screen is free.
 */
internal object GameScreenSwap {
    /**
     * Every argument is evaluated at the call site before the checks run, even though the && chain
     * short-circuits.
     */
    fun wanted(
        requested: Boolean,
        activityStarted: Boolean,
        sessionEnded: Boolean,
        inPip: Boolean,
        glassesOutput: Boolean,
        bottomScreenFree: Boolean,
    ): Boolean =
        requested && activityStarted && !sessionEnded && !inPip && !glassesOutput &&
            bottomScreenFree
}
