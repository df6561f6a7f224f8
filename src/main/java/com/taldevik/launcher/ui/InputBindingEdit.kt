/*
 * Holds one pending binding edit for a preset's control, with an optional surface element, an
 * optional physical key and a click flag.
 */
package com.taldevik.launcher.ui

import com.taldevik.launcher.input.InputControl
import com.taldevik.launcher.input.InputSurfaceElement
import com.taldevik.launcher.input.PhysicalInputKey

internal data class InputBindingEdit(
    val preset: String,
    val control: InputControl,
    val element: InputSurfaceElement? = null,
    val key: PhysicalInputKey? = null,
    val click: Boolean = false,
)
