package com.taldevik.launcher.ui

import androidx.compose.runtime.DisposableEffectResult

/** Decrements the first tile's attach count on dispose. */
internal class FirstTileDisposer(private val focus: FrontFocus) : DisposableEffectResult {
	override fun dispose() {
		// Each dispose undoes exactly one attach; the count is not clamped at zero.
		focus.firstTileAttached--
	}
}
