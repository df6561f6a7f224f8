package com.taldevik.launcher.stores.xbox

import androidx.compose.ui.focus.FocusRequester
import kotlin.math.max

/**
 * Hands out focus slots in registration order, each backed by a lazily created [FocusRequester].
 * [count] tracks how many slots were taken so far; [onFocused] is a callback receiving a slot index.
 */
class PanelFocus {
    var next = 0
    var count = 0
    var onFocused: (Int) -> Unit = {}
    private val requesters = mutableMapOf<Int, FocusRequester>()

    /**
     * Repeated calls with the same index return the same requester.
     */
    fun requester(index: Int) = requesters.getOrPut(index) { FocusRequester() }

    /**
     * Increments next; count never decreases, so if next is reset to 0 after three takes, count
     * stays 3.
     */
    fun take(): Int {
        val index = next
        next = index + 1
        count = max(count, next)
        return index
    }
}
