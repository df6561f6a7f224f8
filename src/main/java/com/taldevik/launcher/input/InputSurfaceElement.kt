package com.taldevik.launcher.input

data class InputSurfaceElement(
    val control: InputControl,
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
    val id: String = "legacy:${control.id}",
    val kind: InputElementKind = InputElementKind.from(control),
    val name: String = control.label,
    val floating: Boolean = true,
    val hideWhenIdle: Boolean = false,
    val mouseGestures: Boolean = false,
    val toggle: Boolean = false,
    val icon: Int = 0,
    val image: String = "",
    val opacity: Float = 1f,
    val buttonShape: InputButtonShape = InputButtonShape.ROUNDED,
    val showLabel: Boolean = true,
    val alwaysShown: Boolean = false,
    // null falls back to hideWhenIdle for floating sticks.
    val adaptiveCapture: Boolean? = null,
    /** Shows a button that brings the keyboard back after it was closed. */
    val showKeyboardReopen: Boolean = false,
) {
    // Only a floating stick can be adaptive. An explicit adaptiveCapture wins;
    // otherwise hideWhenIdle decides.
    val adaptiveStick: Boolean
        get() = kind == InputElementKind.STICK && floating && (adaptiveCapture ?: hideWhenIdle)

    /**
     * True only with hideWhenIdle, and not for a stick made adaptive by the hideWhenIdle fallback
     * alone: a floating stick with hideWhenIdle=true and adaptiveCapture=null gives false.
     */
    val hideStickAtRest: Boolean get() = hideWhenIdle && (adaptiveCapture != null || !adaptiveStick)

    // Click is only offered for sticks and trackpads.
    val hasClick: Boolean get() = kind == InputElementKind.STICK || kind == InputElementKind.TRACKPAD

    /**
     * Keeps the box inside the unit square with each side at least .03; x=.9, width=.5 becomes
     * width .1.
     */
    fun bounded(): InputSurfaceElement {
        val left = x.coerceIn(0f, .97f)
        val top = y.coerceIn(0f, .97f)
        // The floor keeps max at least .03 under float rounding, since coerceIn throws when its
        // max is below its min.
        val maxWidth = (1f - left).coerceAtLeast(.03f)
        val maxHeight = (1f - top).coerceAtLeast(.03f)
        return copy(
            x = left,
            y = top,
            width = width.coerceIn(.03f, maxWidth),
            height = height.coerceIn(.03f, maxHeight),
        )
    }
}
