/*
 * Effect cleanup that clears the menu slot's content to null on dispose.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.DisposableEffectResult

internal class AgentPageContentMenuSlotDispose(
    private val menuSlot: AgentMenuSlot,
) : DisposableEffectResult {

    override fun dispose() {
        menuSlot.content = null
    }
}
