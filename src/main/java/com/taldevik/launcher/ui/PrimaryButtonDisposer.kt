package com.taldevik.launcher.ui

import androidx.compose.runtime.DisposableEffectResult

/** Decrements the primary button's attach count on dispose. */
internal class PrimaryButtonDisposer(private val frontFocus: FrontFocus) : DisposableEffectResult {
	override fun dispose() {
		// Each dispose undoes one attach; the count is not clamped at zero.
		frontFocus.primaryAttached--
	}
}
