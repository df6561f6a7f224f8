/*
 * Builds the built-in touch-surface layouts and their default binding presets. Each private
 * builder returns elements whose x, y, width and height are fractions of the surface, mostly with
 * 0.02 margins. layouts() puts these lists into six SavedInputLayout entries for the secondary
 * screen. presets() turns such layouts into SavedInputBindings, taking per-element actions from
 * actions() and clicks() and default bindings from InputProfile.
 */
package com.taldevik.launcher.input

object InputStockLayouts {
    const val DECK = "preset.deck"
    const val TRACKPAD = "preset.trackpad"
    private val NEUTRAL =
        InputSurfaceStyle(null)

    /**
     * Starts from the base gamepad and swaps elements in place while keeping their position and
     * size. With leftPad, the LS stick becomes LEFT_PAD, and with rightStick, the RIGHT_PAD area
     * becomes RS. Each replacement is built fresh, so it does not carry any other property the
     * original set. With both flags false, every element is returned unchanged.
     */
    fun gamepad(leftPad: Boolean, rightStick: Boolean): List<InputSurfaceElement> =
        gamepad().map { element ->
            when {
                leftPad && element.control == InputControl.LS ->
                    InputSurfaceElement(
                        control = InputControl.LEFT_PAD,
                        x = element.x,
                        y = element.y,
                        width = element.width,
                        height = element.height,
                    )

                rightStick && element.control == InputControl.RIGHT_PAD ->
                    InputSurfaceElement(
                        control = InputControl.RS,
                        x = element.x,
                        y = element.y,
                        width = element.width,
                        height = element.height,
                    )

                else -> element
            }
        }

    /**
     * Puts the four back grips in one row in the order L4, L5, R5, R4. x = 0.02 + index * 0.245
     * gives 0.02, 0.265, 0.51 and 0.755. With width 0.225, each grip ends 0.02 before the next,
     * and the last ends at 0.98. y = 0.78 places the row just below pads().
     */
    private fun grips(): List<InputSurfaceElement> =
        listOf(InputControl.L4, InputControl.L5, InputControl.R5, InputControl.R4).mapIndexed { index, control ->
            InputSurfaceElement(
                control = control,
                x = 0.02f + index * 0.245f,
                y = 0.78f,
                width = 0.225f,
                height = 0.2f,
            )
        }

    /**
     * Two side-by-side trackpads: the left spans x 0.02 to 0.49 and the right spans 0.51 to 0.98.
     * Both run from y 0.02 to 0.76, leaving room for grips() underneath in the deck layout.
     */
    private fun pads(): List<InputSurfaceElement> = listOf(
        InputSurfaceElement(
            control = InputControl.LEFT_PAD,
            x = 0.02f,
            y = 0.02f,
            width = 0.47f,
            height = 0.74f,
        ),
        InputSurfaceElement(
            control = InputControl.RIGHT_PAD,
            x = 0.51f,
            y = 0.02f,
            width = 0.47f,
            height = 0.74f,
        ),
    )

    /**
     * A 2x2 grid of 0.47 squares, each pair written as control to (x to y). The left column holds
     * L4 above L5 and the right column holds R4 above R5.
     */
    private fun gripGrid(): List<InputSurfaceElement> =
        listOf(
            InputControl.L4 to (0.02f to 0.02f),
            InputControl.L5 to (0.02f to 0.51f),
            InputControl.R4 to (0.51f to 0.02f),
            InputControl.R5 to (0.51f to 0.51f),
        ).map { (control, value) ->
            InputSurfaceElement(control = control, x = value.first, y = value.second, width = 0.47f, height = 0.47f)
        }

    /**
     * One trackpad spanning the full width, with a click strip under it. right picks RIGHT_PAD and
     * RIGHT_CLICK; otherwise the left pair is used.
     */
    private fun pad(right: Boolean): List<InputSurfaceElement> = listOf(
        InputSurfaceElement(
            control = if (right) InputControl.RIGHT_PAD else InputControl.LEFT_PAD,
            x = 0.02f,
            y = 0.02f,
            width = 0.96f,
            height = 0.74f,
        ),
        InputSurfaceElement(
            control = if (right) InputControl.RIGHT_CLICK else InputControl.LEFT_CLICK,
            x = 0.02f,
            y = 0.78f,
            width = 0.96f,
            height = 0.2f,
        ),
    )

    private fun gamepad(): List<InputSurfaceElement> {
        // Square element drawn as a circle; size sets both width and height.
        fun round(
            control: InputControl,
            x: Float,
            y: Float,
            size: Float,
        ): InputSurfaceElement =
            InputSurfaceElement(
                control = control,
                x = x,
                y = y,
                width = size,
                height = size,
                buttonShape = InputButtonShape.CIRCLE,
            )

        // Pill on the top row at y 0.02 with a fixed 0.2 by 0.12 size, so only x varies.
        fun pill(
            control: InputControl,
            x: Float,
        ): InputSurfaceElement =
            InputSurfaceElement(
                control = control,
                x = x,
                y = 0.02f,
                width = 0.2f,
                height = 0.12f,
                buttonShape = InputButtonShape.PILL,
            )
        // Triggers and bumpers run across the top, with the stick at upper left and the right pad
        // at lower right. The d-pad and the face buttons each form a diamond. For example, UP at y
        // 0.6 and DOWN at y 0.86 share x 0.14, while LEFT and RIGHT sit between them at y 0.73.
        return listOf(
            pill(InputControl.LT, 0.02f),
            pill(InputControl.LB, 0.24f),
            pill(InputControl.RB, 0.56f),
            pill(InputControl.RT, 0.78f),
            InputSurfaceElement(
                control = InputControl.LS,
                x = 0.02f,
                y = 0.17f,
                width = 0.4f,
                height = 0.4f,
            ),
            InputSurfaceElement(
                control = InputControl.RIGHT_PAD,
                x = 0.58f,
                y = 0.59f,
                width = 0.4f,
                height = 0.39f,
            ),
            round(InputControl.UP, 0.14f, 0.6f, 0.12f),
            round(InputControl.LEFT, 0.03f, 0.73f, 0.12f),
            round(InputControl.RIGHT, 0.25f, 0.73f, 0.12f),
            round(InputControl.DOWN, 0.14f, 0.86f, 0.12f),
            round(InputControl.Y, 0.72f, 0.17f, 0.12f),
            round(InputControl.X, 0.61f, 0.30f, 0.12f),
            round(InputControl.B, 0.83f, 0.30f, 0.12f),
            round(InputControl.A, 0.72f, 0.43f, 0.12f),
            InputSurfaceElement(
                control = InputControl.SELECT,
                x = 0.42f,
                y = 0.30f,
                width = 0.07f,
                height = 0.10f,
                buttonShape = InputButtonShape.PILL,
            ),
            InputSurfaceElement(
                control = InputControl.START,
                x = 0.51f,
                y = 0.30f,
                width = 0.07f,
                height = 0.10f,
                buttonShape = InputButtonShape.PILL,
            ),
        )
    }

    /**
     * The first two layouts use literal ids, and the trackpad id is the one that actions(),
     * clicks() and presets() test for. The other four take their ids from DeckPanel entries, so
     * presets() can look each one up again.
     */
    fun layouts(): List<SavedInputLayout> = listOf(
        SavedInputLayout(
            "builtin.deck",
            "Deck grips + trackpads",
            pads() + grips(),
            style = NEUTRAL,
            screen = InputLayoutScreen.SECONDARY,
        ),
        SavedInputLayout(
            "builtin.trackpad",
            "Trackpad + keyboard",
            listOf(
                InputSurfaceElement(
                    control = InputControl.RIGHT_PAD,
                    x = 0.02f,
                    y = 0.02f,
                    width = 0.96f,
                    height = 0.96f,
                    showKeyboardReopen = true,
                ),
            ),
            style = NEUTRAL,
            screen = InputLayoutScreen.SECONDARY,
        ),
        SavedInputLayout(
            DeckPanel.GAMEPAD.layout,
            "Deck gamepad",
            gamepad(),
            style = NEUTRAL,
            screen = InputLayoutScreen.SECONDARY,
        ),
        SavedInputLayout(
            DeckPanel.GRIPS.layout,
            "Deck grips",
            gripGrid(),
            style = NEUTRAL,
            screen = InputLayoutScreen.SECONDARY,
        ),
        SavedInputLayout(
            DeckPanel.LEFT.layout,
            "Deck left trackpad",
            pad(false),
            style = NEUTRAL,
            screen = InputLayoutScreen.SECONDARY,
        ),
        SavedInputLayout(
            DeckPanel.RIGHT.layout,
            "Deck right trackpad",
            pad(true),
            style = NEUTRAL,
            screen = InputLayoutScreen.SECONDARY,
        ),
    )

    /**
     * Default element actions, keyed by element id. Only the trackpad layout gets any: its right
     * pad moves the pointer, and elements with the ids legacy:a and legacy:b send mouse buttons.
     */
    fun actions(layout: SavedInputLayout): Map<String, InputAction> {
        val actions =
            if (layout.id == "builtin.trackpad") {
                // 272 and 273 are the evdev left and right mouse button codes
                mapOf(
                    "legacy:right-pad" to
                        InputAction.Pointer(),
                    "legacy:a" to
                        InputAction.MouseButton(272),
                    "legacy:b" to
                        InputAction.MouseButton(273),
                )
            } else {
                emptyMap()
            }
        // Drops every entry whose key is not the id of some element in the layout. A layout that
        // holds only some of these elements therefore gets only their actions.
        return buildMap {
            actions.forEach { (key, value) ->
                if (layout.elements.any { it.id == key }) put(key, value)
            }
        }
    }

    /**
     * The trackpad layout's right pad clicks as the left mouse button. Unlike actions(), this key
     * is not checked against the layout's elements.
     */
    fun clicks(layout: SavedInputLayout): Map<String, InputAction> =
        if (layout.id == "builtin.trackpad") {
            mapOf(
                "legacy:right-pad" to
                    InputAction.MouseButton(272),
            )
        } else {
            emptyMap()
        }

    /**
     * Builds one bindings preset per layout, reusing the layout's name and linking back to it
     * through its id.
     */
    fun presets(layouts: List<SavedInputLayout>): List<SavedInputBindings> =
        layouts.map { layout ->
            val trackpad = layout.id == "builtin.trackpad"
            val id =
                if (trackpad) {
                    "preset.trackpad"
                } else {
                    // first throws NoSuchElementException when no DeckPanel entry has this layout
                    // id. Every layout passed in, other than the trackpad one, therefore needs a
                    // matching entry.
                    DeckPanel.entries.first { it.layout == layout.id }.bindings
                }
            // The trackpad preset takes the desktop profile's secondary-role bindings and every
            // other preset takes the game profile's. The value is empty when that role has none.
            SavedInputBindings(
                id,
                layout.name,
                false,
                layout.id,
                InputProfile.defaults(if (trackpad) "desktop" else "game").bindings[InputRole.SECONDARY].orEmpty(),
                actions(layout),
                clicks = clicks(layout),
            )
        }
}
