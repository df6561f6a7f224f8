/*
 * Ties each gesture action group to a string resource for its title; the declaration order fixes
 * the order of values() and each ordinal.
 */
package com.taldevik.launcher.ui

import androidx.annotation.StringRes
import com.taldevik.launcher.R

/** The groups of gesture actions, each with its title string. */
internal enum class GestureActionGroup(@StringRes val title: Int) {
    /**
     * MOUSE has ordinal 0 and SYMBOLS ordinal 8, so reordering these entries changes both.
     */
    MOUSE(R.string.gesture_group_mouse),
    APP(R.string.gesture_group_app),
    NAVIGATION(R.string.gesture_group_navigation),
    LETTERS(R.string.gesture_group_letters),
    NUMBERS(R.string.gesture_group_numbers),
    FUNCTION(R.string.gesture_group_function),
    MODIFIERS(R.string.gesture_group_modifiers),
    NUMPAD(R.string.gesture_group_numpad),
    SYMBOLS(R.string.gesture_group_symbols),
}
