package com.taldevik.launcher.ui

import androidx.compose.runtime.DisposableEffectResult

/** Decrements a pane item's attach count in the focus registry on dispose. */
internal class PaneItemDisposer(
	private val focus: FrontFocus,
	private val id: String
) : DisposableEffectResult {
	override fun dispose() {
		// A missing id counts as 1, so it becomes 0 rather than -1. For example, 3 becomes 2.
		focus.attached[id] = (focus.attached[id] ?: 1) - 1
	}
}
