package com.taldevik.launcher.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

/** On dispose, releases every key that is still held. */
class HeldKeysDisposable(private val heldAt: MutableMap<Int, Int>, private val currentSend: State<(Int) -> Unit>) : DisposableEffectResult {
    /**
     * A copy of the keys is walked, so heldAt can change during the loop.
     */
    override fun dispose() { for (vk in heldAt.keys.toList()) pcKeyboardUp(heldAt, currentSend, vk) }
}

/** Releases [vk]: it is no longer held, and the key-up code it was held with is sent. */
private fun pcKeyboardUp(heldAt: MutableMap<Int, Int>, currentSend: State<(Int) -> Unit>, vk: Int) {
    heldAt.remove(vk)?.let { currentSend.value(it) }
}
