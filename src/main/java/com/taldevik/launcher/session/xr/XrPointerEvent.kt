/*
 * Defines the closed set of pointer events an XR panel receives, each carrying its target panel
 * state, so a `when` over them can be exhaustive. Move, Down, Up and Scroll carry x/y coordinates,
 * while Moved, Resized, Click and Back carry only the panel.
 */
package com.taldevik.launcher.session.xr

/** Input to a panel at panel coordinates. `hand` identifies which controller emitted a press. */
sealed class XrPointerEvent(val panel: XrPanelState) {
    class Move(panel: XrPanelState, val x: Float, val y: Float, val hand: Int = 0) : XrPointerEvent(panel)
    class Moved(panel: XrPanelState) : XrPointerEvent(panel)
    class Resized(panel: XrPanelState) : XrPointerEvent(panel)
    class Down(panel: XrPanelState, val x: Float, val y: Float, val hand: Int = 0) : XrPointerEvent(panel)
    class Up(panel: XrPanelState, val x: Float, val y: Float, val hand: Int = 0) : XrPointerEvent(panel)
    /**
     * Cancel has no position, only the hand, which defaults to 0 as in Move, Down and Up.
     */
    class Cancel(panel: XrPanelState, val hand: Int = 0) : XrPointerEvent(panel)
    class Click(panel: XrPanelState) : XrPointerEvent(panel)
    class Back(panel: XrPanelState) : XrPointerEvent(panel)
    /**
     * Scroll has no hand field, so it is not tied to a controller.
     */
    class Scroll(panel: XrPanelState, val x: Float, val y: Float, val amount: Float) : XrPointerEvent(panel)
}
