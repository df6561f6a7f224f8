package com.taldevik.launcher.session.xr

/**
 * Where a virtual keyboard's keystrokes land.
 */
interface XrKeyTarget {
    /**
     * Inserts text at the target's cursor.
     */
    fun type(text: String)
    fun backspace()
    fun enter()
}
