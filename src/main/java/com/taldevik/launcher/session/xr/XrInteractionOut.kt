package com.taldevik.launcher.session.xr

import kotlin.Pair

/** What a routing frame produced: panel-bound events, per-hand masks
 *  (true = the hand is on a panel), laser lengths, grab flags, and the
 *  cursor points on each panel. */
internal class XrInteractionOut {
    val events: MutableList<XrPointerEvent> = mutableListOf()
    val masks = BooleanArray(2);
    val lasers = FloatArray(2)
    /** Per-hand flag: a move or resize grab started this frame. */
    val ticks = BooleanArray(2)
    /**
     * One panel may gather cursor points from both hands in the same frame.
     */
    val cursors = mutableMapOf<XrPanelState, MutableList<Pair<Float, Float>>>()

    fun point(
        panel: XrPanelState,
        x: Float,
        y: Float,
    ) {
        // Points are added in hand order as each hand is routed.
        cursors.getOrPut(panel) { mutableListOf() }.add(x to y)
    }
}
