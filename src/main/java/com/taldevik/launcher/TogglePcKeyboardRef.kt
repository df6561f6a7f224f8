package com.taldevik.launcher

// a `::togglePcKeyboard` bound reference.
internal class TogglePcKeyboardRef(private val activity: SessionActivity) : () -> Unit {
    /**
     * Each invoke calls togglePcKeyboard on the activity captured at construction.
     */
    override fun invoke() = activity.togglePcKeyboard()
}
