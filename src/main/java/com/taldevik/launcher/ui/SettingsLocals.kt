package com.taldevik.launcher.ui

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The minimum width of value chips; 0 dp lets chips wrap their text. */
val LocalChipMinWidth = staticCompositionLocalOf<Dp> { 96.dp }

/** Settings rows drawn in their compact form (drawer, dialogs). */
val LocalCompactSettings = staticCompositionLocalOf { false }
