package com.taldevik.launcher.input

/**
 * Stored input bindings, with an optional [layout].
 */
data class InputPart(val bindings: String, val layout: String? = null)
