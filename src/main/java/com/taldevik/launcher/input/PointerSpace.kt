package com.taldevik.launcher.input

import android.graphics.RectF

/** The area of the touched view that the pointer spans. */
object PointerSpace {
    /**
     * The game's drawn rectangle while it is on this view; the whole view while the game is on
     * the glasses (the phone is then a touchpad) or nothing is drawn yet.
     */
    fun area(width: Int, height: Int, outputElsewhere: Boolean, drawn: RectF?): RectF =
        if (!outputElsewhere && drawn != null) RectF(drawn)
        else RectF(0f, 0f, width.toFloat(), height.toFloat())
}
