package com.taldevik.launcher.input

/**
 * One key of a legacy on-screen overlay: its key codes, position, size and appearance.
 */
data class LegacyScreenKey(
    /** Key codes the key sends. */
    val codes: List<Int>,
    /** Position of the key. */
    val x: Float,
    val y: Float,
    /** Edge length of the key. */
    val size: Float,
    /** Glyph shown on the key. */
    val glyph: String = "",
    /** Text shown on the key. */
    val text: String = "",
    /** Image of the key, or "" for none. */
    val image: String = "",
    /** Opacity of the key. */
    val opacity: Float = 1f,
    /** Shape of the key. */
    val shape: Int = 0,
    /** Whether the key toggles instead of being held. */
    val toggle: Boolean = false,
    /** Whether labels are drawn on the key. */
    val labels: Boolean = true,
)
