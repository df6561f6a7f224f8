package com.taldevik.launcher.input

/**
 * A role absent from parts makes binding throw NoSuchElementException.
 */
data class SavedInputProfile(
    val id: String,
    val name: String,
    val base: String,
    val parts: Map<InputRole, InputPart>
) {
    // No fallback: throws if the profile has no part for the role.
    fun binding(role: InputRole): String = parts.getValue(role).bindings
}
