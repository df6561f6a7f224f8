package com.taldevik.launcher

import com.taldevik.launcher.ui.InputSurfaceView

// a `panel::takesTouchAt` bound reference. The Deck panel is drawn by an InputSurfaceView (the
// activity's unfoldedDeckSurface).
internal class DeckPanelTakesTouchRef(private val panel: InputSurfaceView) :
    (Float, Float) -> Boolean {
    /**
     * Coordinates pass through untransformed; the returned flag says whether the panel takes the
     * touch.
     */
    override fun invoke(x: Float, y: Float): Boolean = panel.takesTouchAt(x, y)
}
