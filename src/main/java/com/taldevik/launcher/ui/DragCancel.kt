package com.taldevik.launcher.ui

import androidx.compose.runtime.State

/** Cancels a drag through the same finish action. */
internal class DragCancel(private val finishNow: State<() -> Unit>) : () -> Unit {
    /**
     * Runs the same current finish action as DragEnd, with no separate rollback.
     */
    override fun invoke() = finishNow.value.invoke()
}
