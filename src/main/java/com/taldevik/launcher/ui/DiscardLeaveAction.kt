/*
 * Packs a draft, a dismiss callback and a discard flag into a no-argument function that passes
 * them to leaveSurface.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.MutableState

private class DiscardLeaveAction(
    private val draft: SurfaceDraft,
    private val onDismiss: () -> Unit,
    private val discard: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        leaveSurface(draft, onDismiss, discard)
    }
}
