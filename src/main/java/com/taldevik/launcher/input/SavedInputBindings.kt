package com.taldevik.launcher.input

/**
 * A saved set of bindings: the pad [controls], the actions of a surface layout's [elements] and
 * their [clicks], and physical [keys]. [physical] bindings belong to the physical role and have no
 * layout; others are tied to the layout [layoutId] when it is set.
 */
data class SavedInputBindings(
    val id: String,
    val name: String,
    val physical: Boolean,
    val layoutId: String? = null,
    val controls: Map<InputControl, InputAction> = emptyMap(),
    val elements: Map<String, InputAction> = emptyMap(),
    val keys: List<PhysicalInputBinding> = emptyList(),
    val clicks: Map<String, InputAction> = emptyMap(),
) {
    /**
     * Whether these bindings fit [layout]: physical ones only without a layout; others only name
     * elements the layout has, and clicks only elements that click.
     */
    fun compatible(layout: SavedInputLayout?): Boolean = when {
        physical -> layout == null && elements.isEmpty() && clicks.isEmpty()
        layout == null -> elements.isEmpty() && clicks.isEmpty()
        else -> elements.keys.all { id -> layout.elements.any { it.id == id } } &&
            clicks.keys.all { id -> layout.elements.any { it.id == id && it.hasClick } }
    }

    /** The action of [element]. */
    fun action(element: InputSurfaceElement): InputAction =
        elements[element.id]
            ?: if (element.id == "legacy:${element.control.id}") controls[element.control] ?: InputAction.Native(null)
            else InputAction.Disabled

    /** What clicking [element] does: its own click entry, else the default for its action. */
    fun clickAction(element: InputSurfaceElement): InputAction =
        clicks[element.id] ?: defaultElementClick(element, action(element)) {
            controls[it] ?: InputAction.Native(null)
        }
}
