package com.taldevik.launcher.ui

/**
 * The user's custom theme palette. Every value is an ARGB int; the defaults are the
 * built-in palette.
 */
data class CustomThemeColors(
    val background: Int = 0xFF0A0B0D.toInt(),
    val surface: Int = 0xFF121417.toInt(),
    val surfaceVariant: Int = 0xFF1A1D22.toInt(),
    val line: Int = 0xFF262A31.toInt(),
    val line2: Int = 0xFF343A43.toInt(),
    val onBackground: Int = 0xFFF2F4F7.toInt(),
    val onSurfaceVariant: Int = 0xFF9AA3AF.toInt(),
    val primary: Int = 0xFF1A9FFF.toInt(),
    val onPrimary: Int = 0xFF03111F.toInt(),
    val signal: Int = 0xFF1A9FFF.toInt(),
    val good: Int = 0xFF4CD37F.toInt(),
    val error: Int = 0xFFFF8A80.toInt(),
    val warning: Int = 0xFFFFB547.toInt(),
)
