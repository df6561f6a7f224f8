package com.taldevik.launcher.input

data class SavedInputLayout(
    val id: String,
    val name: String,
    val elements: List<InputSurfaceElement> = emptyList(),
    val template: InputLayoutTemplate = InputLayoutTemplate.CUSTOM,
    val style: InputSurfaceStyle = InputSurfaceStyle(),
    val screen: InputLayoutScreen = InputLayoutScreen.BOTH,
    // Aspect ratio the layout was made for; 0 means unknown.
    val aspect: Float = 0f,
    // The layout this one was derived from, if any.
    val origin: String? = null,
    // The scale the layout's elements were sized for.
    val scale: Float = 1f,
    // The elements for the rotated orientation; empty when there are none.
    val rotated: List<InputSurfaceElement> = emptyList(),
    val rotatedAspect: Float = 0f,
    val rotatedScale: Float = 1f
) {
    // Only custom layouts can be edited.
    val editable: Boolean get() = template == InputLayoutTemplate.CUSTOM

    // The built-in overlay and migrated layouts are overlays, judged by origin or, failing that, id.
    val overlay: Boolean get() = (origin ?: id).let { it == "builtin.overlay" || it.startsWith("migrated.layout.") }

    // The quick buttons present among the layout's elements, in QUICK_BUTTONS order.
    val quickButtons: List<InputCommand> get() = QUICK_BUTTONS.filter { button ->
        elements.any { it.quickButton == button }
    }

    // Shows or hides a quick button by taking it out of or adding it to the style's hidden set.
    fun withQuickButton(button: InputCommand, shown: Boolean): SavedInputLayout {
        val hidden = style.hidden
        // Showing removes the button from hidden and hiding adds it; the rest of the style is
        // kept.
        return copy(style = style.copy(hidden = if (shown) hidden - button else hidden + button))
    }

    // A copy under a new id and name that remembers the layout it came from.
    fun derived(id: String, name: String): SavedInputLayout = copy(id = id, name = name, origin = origin ?: this.id)

    // Whether all sticks are adaptive; null for layouts that are not editable or have no sticks.
    val adaptiveSticks: Boolean? get() {
        val sticks = elements.filter { it.kind == InputElementKind.STICK }
        // Checked before all(), which returns true on an empty list and would mark a layout
        // without sticks adaptive.
        if (!editable || sticks.isEmpty()) return null
        return sticks.all { it.adaptiveStick }
    }

    // A layout serves the roles its screen covers and its template allows.
    fun supports(role: InputRole): Boolean {
        // The screen check comes first, so even a custom layout refuses a role its screen does not
        // cover.
        if (!screen.supports(role)) return false
        // This when is used as a value over every template, so a new template constant will not
        // compile until it has a branch here.
        return when (template) {
            InputLayoutTemplate.OVERLAY -> role == InputRole.PRIMARY
            InputLayoutTemplate.DECK, InputLayoutTemplate.TRACKPAD -> role == InputRole.SECONDARY
            InputLayoutTemplate.CUSTOM -> true
        }
    }
}
