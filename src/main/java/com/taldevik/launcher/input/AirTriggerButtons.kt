package com.taldevik.launcher.input

internal object AirTriggerButtons {

    /** Buttons the trigger can drive: buttons and side triggers only. */
    fun options(layout: SavedInputLayout?): List<InputSurfaceElement> {
        // Ids may repeat between elements and rotated; distinctBy keeps the first, so the elements
        // entry wins.
        val controls = (layout?.elements.orEmpty() + layout?.rotated.orEmpty())
            .distinctBy { it.id }
            .filter { it.kind == InputElementKind.BUTTON || it.kind == InputElementKind.TRIGGER }

        // The trigger is itself a valid target even on layouts that do not
        // carry it.
        val triggers = AirTrigger.entries
            .filter { controls.none { control -> control.control == it.control } }
            .map { InputSurfaceElement(it.control, 0f, 0f, 0f, 0f) }
        // Added triggers have zero position and size, so they exist only as targets.
        return controls + triggers
    }

    /** The selected target, falling back to the trigger's own button. */
    fun resolve(layout: SavedInputLayout?, trigger: AirTrigger, chosen: String?): InputSurfaceElement {
        val options = options(layout)
        // An unknown or null id falls back. options always holds an element for each trigger's
        // control, so first cannot throw.
        return chosen
            ?.let { id -> options.firstOrNull { it.id == id } }
            ?: options.first { it.control == trigger.control }
    }
}
