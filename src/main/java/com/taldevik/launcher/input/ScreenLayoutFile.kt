package com.taldevik.launcher.input

/** Screen keys read from a layout file, sized against a [width] px wide screen; null when unreadable. */
fun importScreenLayout(text: String, width: Int, density: Float): List<LegacyScreenKey>? =
    InputLayoutFile.parse(text, width, density)

/** Screen keys written as a layout file, sized against a [width] px wide screen. */
fun exportScreenLayout(keys: List<LegacyScreenKey>, width: Int, density: Float): String =
    InputLayoutFile.exportKeys(keys, width, density)
