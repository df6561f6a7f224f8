/*
 * Creates the BumpersNode that receives the previous and next callbacks.
 */
package com.taldevik.launcher.ui

import androidx.compose.ui.node.ModifierNodeElement

internal data class BumpersElement(
    val onPrevious: () -> Unit,
    val onNext: () -> Unit,
) : ModifierNodeElement<BumpersNode>() {
    override fun create() = BumpersNode(onPrevious, onNext)
    /**
     * Keeps the existing node and only swaps in the newest callbacks.
     */
    override fun update(node: BumpersNode) {
        node.onPrevious = onPrevious
        node.onNext = onNext
    }
}
