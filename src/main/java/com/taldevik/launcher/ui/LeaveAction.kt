/*
 * Wraps leaveSurface in a function object with no arguments, so the draft, the dismiss callback
 * and the discard flag travel together as one callback.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.MutableState

internal class LeaveAction(
    private val draft: SurfaceDraft,
    private val onDismiss: () -> Unit,
    private val discard: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
            leaveSurface(
                    draft = draft,
                    onDismiss = onDismiss,
                    discard = discard,
            )
    }
}
