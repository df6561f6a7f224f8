package com.taldevik.launcher.input

/** Which face-button glyphs are drawn. */
enum class FaceGlyphs { MONO_LETTERS, COLOR_LETTERS, COLOR_SYMBOLS, MONO_SYMBOLS }
