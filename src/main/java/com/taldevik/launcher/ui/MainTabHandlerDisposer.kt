package com.taldevik.launcher.ui

import androidx.compose.runtime.DisposableEffectResult

/** Clears the tab step handler in [MainTabSteps] on dispose. */
internal class MainTabHandlerDisposer(
	private val handler: ((Int) -> Unit)
) : DisposableEffectResult {
	/**
	 * A reference check, so a handler set by another screen is never cleared.
	 */
	override fun dispose() {
		// A later screen may already own the slot; clear only this one.
		if (MainTabSteps.handler === handler) MainTabSteps.handler = null
	}
}
