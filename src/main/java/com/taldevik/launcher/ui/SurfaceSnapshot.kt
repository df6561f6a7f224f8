package com.taldevik.launcher.ui

import com.taldevik.launcher.input.InputAction
import com.taldevik.launcher.input.InputSurfaceElement

/** A captured copy of the input surface: its elements, their actions, scale and aspect. */
internal data class SurfaceSnapshot(
    val elements: List<InputSurfaceElement>,
    val actions: Map<String, InputAction>,
    /** Per-element click actions. */
    val clicks: Map<String, InputAction>,
    val scale: Float,
    val aspect: Float,
)
