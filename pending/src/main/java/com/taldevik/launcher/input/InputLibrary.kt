package com.taldevik.launcher.input

import java.util.UUID

/**
 * Trims first, then requires 1 to 80 characters; blank or longer names throw
 * IllegalArgumentException.
 */
fun inputName(value: String): String = value.trim().also { require(it.isNotEmpty() && it.length <= 80) }

fun newInputId(): String = UUID.randomUUID().toString()

fun InputAction.validFor(element: InputSurfaceElement): Boolean = when (this) {
    is InputAction.Native -> when {
        // Legacy ids are checked first and use the control rule, whatever the element kind.
        element.id.startsWith("legacy:") -> validFor(element.control)
        // A D-pad accepts only the target-less passthrough.
        element.kind == InputElementKind.DPAD -> target == null
        target == null -> false
        element.kind == InputElementKind.TRACKPAD -> target.isTrackpad
        element.kind == InputElementKind.STICK -> target == InputControl.LS || target == InputControl.RS
        element.kind == InputElementKind.TRIGGER -> target == InputControl.LT || target == InputControl.RT
        else -> target.dimensions == 1 && target != InputControl.LT && target != InputControl.RT
    }
    else -> validFor(element.control)
}
