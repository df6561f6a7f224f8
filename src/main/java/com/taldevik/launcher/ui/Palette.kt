package com.taldevik.launcher.ui

import androidx.compose.ui.graphics.Color

/**
 * One full colour scheme.
 */
class Palette(
  val id: String,
  val label: Int, // string resource id
  val detail: Int, // string resource id
  val background: Color,
  val surface: Color,
  val surfaceVariant: Color,
  val line: Color,
  val line2: Color,
  val onBackground: Color,
  val onSurfaceVariant: Color,
  val primary: Color,
  val primary2: Color,
  val onPrimary: Color,
  val signal: Color,
  val good: Color,
  val error: Color = Color(0xFFFF8A80),
  val warning: Color = Color(0xFFFFB547),
)
