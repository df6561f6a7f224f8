/*
 * Effect cleanup that decrements AgentPet.agentOnScreen on dispose, only when counts is true.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.DisposableEffectResult

internal class AgentPageContentCountDispose(
    private val counts: Boolean,
) : DisposableEffectResult {

    override fun dispose() {
        if (counts) AgentPet.agentOnScreen -= 1
    }
}
