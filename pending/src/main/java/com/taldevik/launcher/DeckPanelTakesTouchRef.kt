package com.taldevik.launcher

import com.taldevik.launcher.ui.DeckControlsPanel

// a `panel::takesTouchAt` bound reference.
internal class DeckPanelTakesTouchRef(private val panel: DeckControlsPanel) :
    (Float, Float) -> Boolean {
    /**
     * Coordinates pass through untransformed; the returned flag says whether the panel takes the
     * touch.
     */
    override fun invoke(x: Float, y: Float): Boolean = panel.takesTouchAt(x, y)
}
