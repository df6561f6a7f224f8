/*
 * Scrolls a Compose ScrollState by a pixel delta with animation, suspending until it finishes.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.animateScrollBy

private suspend fun smoothScrollBy(scroll: ScrollState, step: Float) {
    scroll.animateScrollBy(step)
}
