package com.taldevik.launcher.ui

import androidx.compose.runtime.State

/** Ends a drag through the current finish action. */
internal class DragEnd(private val finishNow: State<() -> Unit>) : () -> Unit {
    /**
     * finishNow is read at call time, so the latest action runs.
     */
    override fun invoke() = finishNow.value.invoke()
}
