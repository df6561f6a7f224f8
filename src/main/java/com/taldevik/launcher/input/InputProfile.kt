package com.taldevik.launcher.input

/**
 * Resolved role/control bindings. A missing binding resolves to a passthrough [InputAction.Native] without target.
 */
data class InputProfile(
    val id: String,
    val bindings: Map<InputRole, Map<InputControl, InputAction>> = emptyMap(),
    val keys: List<PhysicalInputBinding> = emptyList(),
    val elements: Map<InputRole, Map<String, InputAction>> = emptyMap(),
    /** Per-element click actions of each role; absent entries fall back to [defaultElementClick]. */
    val clicks: Map<InputRole, Map<String, InputAction>> = emptyMap(),
) {
    /**
     * Never null: a missing role or control gives Native(null).
     */
    fun action(role: InputRole, control: InputControl): InputAction =
        bindings[role]?.get(control) ?: InputAction.Native(null)

    /**
     * Adds to the role's existing map; an existing entry for the control is replaced, other roles
     * stay unchanged.
     */
    fun withBinding(role: InputRole, control: InputControl, action: InputAction): InputProfile =
        copy(bindings = bindings + (role to (bindings[role].orEmpty() + (control to action))))

    /**
     * Per-element action. Unbound ids of the form `legacy:<control>` fall back to the control's binding;
     * other unbound elements are disabled.
     */
    fun elementAction(role: InputRole, id: String, control: InputControl): InputAction =
        elements[role]?.get(id)
            ?: if (id == "legacy:${control.id}") action(role, control) else InputAction.Disabled

    fun elementClickAction(role: InputRole, element: InputSurfaceElement): InputAction {
        // An explicit click entry wins over any default derived from the element's action.
        clicks[role]?.get(element.id)?.let { return it }
        // Otherwise the default is derived from the element's resolved action, using this role's
        // control bindings.
        return defaultElementClick(element, elementAction(role, element.id, element.control)) {
            action(role, it)
        }
    }

    /**
     * Whether any of the [shown] elements of [role] has a left mouse button action, as element or click
     * action, that differs from the one in [stock].
     */
    fun showsLeftMouseButton(
        role: InputRole,
        shown: List<InputSurfaceElement>,
        stock: InputProfile,
    ): Boolean = shown.any { element ->
        val invoke = elementAction(role, element.id, element.control)
            .takeUnless { action ->
                elements[role]?.get(element.id) == stock.elements[role]?.get(element.id) &&
                    action == stock.elementAction(role, element.id, element.control)
            }
        // An action counts only if its stored entry or its resolved result differs from stock, so
        // a left button inherited unchanged from stock is not reported.
        val click = elementClickAction(role, element)
            .takeUnless { action ->
                clicks[role]?.get(element.id) == stock.clicks[role]?.get(element.id) &&
                    action == stock.elementClickAction(role, element)
            }
        // 272 = BTN_LEFT
        listOfNotNull(invoke, click).any { it is InputAction.MouseButton && it.code == 272 }
    }

    companion object {
        const val DESKTOP = "desktop"
        const val GAME = "game"

        /**
         * Stock profile: [DESKTOP] binds every role to mouse and keyboard actions; any other id yields an
         * empty [GAME] profile.
         */
        fun defaults(id: String): InputProfile {
            // Any id other than DESKTOP, including a custom one, is replaced by GAME with no
            // bindings.
            if (id != DESKTOP) return InputProfile(GAME)
            // Linux input codes: 272 BTN_LEFT, 273 BTN_RIGHT, 28 Enter, 1 Esc, 103/106/108/105 arrows,
            // 29 left Ctrl, 56 left Alt
            val base = mapOf(
                InputControl.LS to InputAction.Pointer(),
                InputControl.RS to InputAction.Scroll(),
                InputControl.A to InputAction.MouseButton(272),
                InputControl.B to InputAction.MouseButton(273),
                InputControl.X to InputAction.Keys(listOf(28)),
                InputControl.Y to InputAction.Keys(listOf(1)),
                InputControl.UP to InputAction.Keys(listOf(103)),
                InputControl.RIGHT to InputAction.Keys(listOf(106)),
                InputControl.DOWN to InputAction.Keys(listOf(108)),
                InputControl.LEFT to InputAction.Keys(listOf(105)),
                InputControl.LT to InputAction.MouseButton(273),
                InputControl.RT to InputAction.MouseButton(272),
                InputControl.LB to InputAction.Keys(listOf(29)),
                InputControl.RB to InputAction.Keys(listOf(56)),
                InputControl.SELECT to InputAction.Command(InputCommand.KEYBOARD),
                InputControl.START to InputAction.Command(InputCommand.MENU),
                InputControl.LEFT_PAD to InputAction.Scroll(),
                InputControl.RIGHT_PAD to InputAction.Pointer(),
                InputControl.LEFT_CLICK to InputAction.MouseButton(273),
                InputControl.RIGHT_CLICK to InputAction.MouseButton(272),
            )
            // Every role, PHYSICAL included, shares one map; withBinding builds new maps, so edits
            // stay per role.
            return InputProfile(id, InputRole.entries.associateWith { base })
        }
    }
}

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
    is InputAction.Command -> control.dimensions == 1
}
