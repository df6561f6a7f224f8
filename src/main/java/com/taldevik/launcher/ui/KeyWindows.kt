package com.taldevik.launcher.ui

import android.view.View
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Views that take key events, in the order they were last added.
 */
object KeyWindows {
    private val views = CopyOnWriteArrayList<View>()

    /**
     * Removing first keeps each view listed once and moves it to the end, where topOn looks first.
     */
    fun add(view: View) { views.remove(view); views.add(view) }
    fun remove(view: View) { views.remove(view) }

    /** The most recently added view that is attached and shown on the
     *  display with [displayId], or null if there is none. */
    fun topOn(displayId: Int): View? =
        views.lastOrNull { it.isAttachedToWindow && it.display?.displayId == displayId }
}
