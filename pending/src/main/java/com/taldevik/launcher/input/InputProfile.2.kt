package com.taldevik.launcher.input

internal fun defaultElementClick(
    element: InputSurfaceElement,
    action: InputAction,
    legacy: (InputControl) -> InputAction,
): InputAction = when {
    !element.hasClick -> InputAction.Disabled
    // Elements migrated from the legacy layout take their click binding from the legacy mapping.
    element.id == "legacy:${element.control.id}" -> {
        val original = clickControl(element.control) ?: return InputAction.Disabled
        // A Native mapping with no target is replaced by Native of the click control, so the
        // binding names L3, R3 or a pad click explicitly.
        when (val mapped = legacy(original)) {
            is InputAction.Native -> if (mapped.target == null) InputAction.Native(original) else mapped
            else -> mapped
        }
    }
    // A null target falls back to the element's own control; targets without a click control
    // disable the click.
    action is InputAction.Native -> clickControl(action.target ?: element.control)?.let(InputAction::Native) ?: InputAction.Disabled
    else -> InputAction.Disabled
}

internal fun InputAction.validForClick(): Boolean = if (this is InputAction.Native) {
    // Click bindings need an explicit one-dimensional target other than LT or RT; unlike validFor,
    // a null target fails here.
    target?.let { it.dimensions == 1 && it != InputControl.LT && it != InputControl.RT } ?: false
} else {
    // Non-native actions are checked as if bound to the A button.
    validFor(InputControl.A)
}

// Maps a stick or pad to the control that represents pressing it.
private fun clickControl(control: InputControl): InputControl? = when (control) {
    InputControl.LS -> InputControl.L3
    InputControl.RS -> InputControl.R3
    InputControl.LEFT_PAD -> InputControl.LEFT_CLICK
    InputControl.RIGHT_PAD -> InputControl.RIGHT_CLICK
    else -> null
}

internal fun InputAction.validFor(control: InputControl): Boolean = when (this) {
    InputAction.Disabled -> true
    is InputAction.Native -> target?.let { target ->
        control.isPad == target.isPad &&
            control.dimensions == target.dimensions &&
            (!(control.isTrackpad || target.isTrackpad) || (control.isTrackpad && target.isTrackpad))
    } ?: true
    is InputAction.Keys -> codes.isNotEmpty() &&
        codes.size <= 8 &&
        codes.distinct().size == codes.size &&
        codes.all { it in 1..255 }
    is InputAction.MouseButton -> code in 0x110..0x114
    is InputAction.Scroll -> control.dimensions == 2 && speed.isFinite() && speed in 1f..60f
    is InputAction.Directions -> control.dimensions == 2 &&
        listOf(up, right, down, left).all { it in 0..255 } &&
        (diagonals?.let { values -> values.size == 4 && values.all { it in 0..255 } } ?: true)
    is InputAction.Pointer -> control.dimensions == 2 &&
        speed.isFinite() && speed in 100f..3_000f
}
