/*
 * Detects taps on the hero and does nothing with them.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

private suspend fun PointerInputScope.liftHeroTap() = detectTapGestures(onTap = {})
