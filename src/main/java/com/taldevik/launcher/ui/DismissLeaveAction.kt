/*
 * Does the same as DiscardLeaveAction: invoking it hands its draft, dismiss callback and discard
 * flag unchanged to leaveSurface.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.MutableState

private class DismissLeaveAction(
    private val draft: SurfaceDraft,
    private val onDismiss: () -> Unit,
    private val discard: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        leaveSurface(draft, onDismiss, discard)
    }
}
