package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable

/** Hands the sliders closure straight through. */
@Composable
internal fun ColorPickerSlidersHost(sliders: @Composable () -> Unit) {
    sliders()
}
