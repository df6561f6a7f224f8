/*
 * Sorts drawn layout elements into shape kinds; each kind names the control its non-legacy
 * elements must store.
 */
package com.taldevik.launcher.input

/**
 * Drawn shape kind, with a representative control for each kind.
 */
enum class InputElementKind(val control: InputControl) {
    BUTTON(InputControl.A),
    STICK(InputControl.LS),
    TRACKPAD(InputControl.LEFT_PAD),
    DPAD(InputControl.LS),
    TRIGGER(InputControl.LT);

    companion object {
        /**
         * DPAD never comes out of this; anything not matched above becomes BUTTON.
         */
        fun from(control: InputControl): InputElementKind = when {
            control.isTrackpad -> TRACKPAD
            control.dimensions == 2 -> STICK
            control == InputControl.LT || control == InputControl.RT -> TRIGGER
            else -> BUTTON
        }
    }
}
