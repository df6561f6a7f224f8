package com.taldevik.launcher.ui

import android.view.KeyEvent

/** Bumper (L1/R1) handling for the attached pages. By default the most recently attached node
 *  gets the press. */
object PageBumpers {
    /**
     * The last element receives presses by default.
     */
    val attached = arrayListOf<BumpersNode>()

    /** Returns whether the press was consumed. False means there is no holder or the key isn't
     *  a bumper. */
    fun handle(event: KeyEvent, node: BumpersNode? = attached.lastOrNull()): Boolean {
        val left = event.keyCode == KeyEvent.KEYCODE_BUTTON_L1
        if (node == null || !(left || event.keyCode == KeyEvent.KEYCODE_BUTTON_R1)) return false
        // Acts only on the first down. Repeats and key-ups are still consumed, so nothing else
        // gets the bumper.
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) node.step(left)
        return true
    }
}
