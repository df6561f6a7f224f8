package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

/** Unhides the focus glide, if there is one, when this effect leaves the composition. */
@Composable
internal fun GlideRestore(glide: FocusGlide?) {
    // Keyed on glide, so swapping it also unhides the previous one.
    DisposableEffect(glide) { onDispose { glide?.hidden = false } }
}
