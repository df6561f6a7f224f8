/*
 * Action that inverts the given boolean state each time it is invoked.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.MutableState

internal class AgentProcessToggle(
    private val open: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        open.value = !open.value
    }
}
