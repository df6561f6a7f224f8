package com.taldevik.launcher.input

/** A snapshot of one screen key for its editor; [codes] identify the key. */
data class ScreenKey(
    val codes: List<Int>,
    val x: Float,
    val y: Float,
    /** Edge length in dp. */
    val size: Int,
    val opacity: Float,
    val shape: Int,
    val toggle: Boolean,
    val labels: Boolean,
    val text: String,
    val image: String,
)
