package com.taldevik.launcher.ui

import androidx.compose.runtime.DisposableEffectResult

/** Clears the request registered in [ChildProcessSetup] on dispose. */
internal class ChildProcessRequestDisposer(
	private val handler: (() -> Unit)
) : DisposableEffectResult {
	/**
	 * A reference check, so a request set by another owner is never cleared.
	 */
	override fun dispose() {
		// Another owner may have replaced the request; clear only this one.
		if (ChildProcessSetup.request === handler) ChildProcessSetup.request = null
	}
}
