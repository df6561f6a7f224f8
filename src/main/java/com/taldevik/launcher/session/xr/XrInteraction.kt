package com.taldevik.launcher.session.xr

import kotlin.math.abs

/** World-space pointer router: rays → panels → pixel events, plus panel
 *  drag/resize. */
internal class XrInteraction {
    /**
     * How a hand is currently engaged with a panel.
     */
    private sealed class Hold {
        object None : Hold()
        /** [offset] is the panel position in the aim's local frame, re-applied
         *  to the live aim each frame.
         *  [byGrip] ends the drag when the grip (not the trigger) is released. */
        class Move(val panel: XrPanelState, var offset: Vec3, val byGrip: Boolean) : Hold()
        /**
         * x and y are the last pixel reported for this press, so Up can report the last on-panel
         * spot even after the aim leaves the panel.
         */
        class Press(val panel: XrPanelState, var x: Float, var y: Float) : Hold()
        /** Corner resize: the dragged plane is frozen at grab time. */
        class Resize(
            val panel: XrPanelState, val plane: Pose,
            val width: Float, val height: Float,
            val startX: Float, val startY: Float,
        ) : Hold()
        /** Trigger-grabbed the Pet head: tap = click, drag = grab-move.
         *  The click is only decided on release. */
        class HeadPress(
            val panel: XrPanelState, val startX: Float, val startY: Float,
            val offset: Vec3,
        ) : Hold()
    }

    /**
     * Index 0 and 1 are the two hands. update() reads hands[0] and hands[1], so it needs at least
     * two samples.
     */
    private val holds = arrayOf<Hold>(Hold.None, Hold.None)
    // Per-hand trigger/grip/secondary pressed state.
    private val trigger = BooleanArray(2);
    private val grip = BooleanArray(2);
    private val secondary = BooleanArray(2)

    /** True while any hand is actively driving [panel]. */
    fun holding(panel: XrPanelState): Boolean =
        holds.any { held(it) === panel }

    private fun held(hold: Hold): XrPanelState? =
        when (hold) {
            is Hold.Press -> hold.panel
            is Hold.Move -> hold.panel
            is Hold.Resize -> hold.panel
            is Hold.HeadPress -> hold.panel
            Hold.None -> null
        }

    /**
     * Every button is marked as held, so one still down after a reset gives no down edge. A new
     * gesture needs a release first.
     */
    fun reset() {
        for (hand in 0..1) holds[hand] = Hold.None
        trigger.fill(true)
        grip.fill(true)
        secondary.fill(true)
    }

    /** Cancel every live gesture and reset the button state. */
    fun cancel(out: XrInteractionOut) {
        // Move and Resize end with Moved or Resized so the last pose and size are reported. A
        // HeadPress ends with no event.
        for (hand in holds.indices) {
            val hold = holds[hand]
            when (hold) {
                is Hold.Press ->
                    out.events += XrPointerEvent.Cancel(hold.panel, hand)
                is Hold.Move -> out.events += XrPointerEvent.Moved(hold.panel)
                is Hold.Resize -> out.events += XrPointerEvent.Resized(hold.panel)
                else -> Unit
            }
        }
        reset()
    }

    /** End any gesture still driving [panel]. */
    fun release(
        panel: XrPanelState,
        out: XrInteractionOut,
    ) {
        for (hand in 0..1)
            if (held(holds[hand]) === panel) {
                if (holds[hand] is Hold.Press) {
                    out.events += XrPointerEvent.Cancel(panel, hand)
                }
                // A Move or Resize dropped here emits no Moved or Resized event. Only a Press is
                // cancelled.
                holds[hand] = Hold.None
            }
    }

    /**
     * One frame of pointer routing for both hands over the interactive
     * panels. Overlapping panels are disambiguated by hit distance.
     */
    fun update(
        head: Pose,
        hands: List<XrHand>,
        panels: List<XrPanelState>,
        dtSeconds: Float,
    ): XrInteractionOut {
        val out = XrInteractionOut()
        for (hand in 0..1) {
            val live = panels.filter { it.interactive }
            handFrame(hand, head, hands[hand], live, dtSeconds, out)
        }
        return out
    }

    /** Per-hand frame: continue an in-flight drag/hold, or open a new gesture.
     *  [panels] arrive already filtered to interactive ones. */
    private fun handFrame(
        hand: Int,
        head: Pose,
        sample: XrHand,
        panels: List<XrPanelState>,
        dtSeconds: Float,
        out: XrInteractionOut,
    ) {
        // These are the previous frame's states, used to find this frame's up and down edges.
        val wasTrigger = trigger[hand]
        val wasGrip = grip[hand]
        val wasSecondary = secondary[hand]
        // Hysteresis so a trigger dying right at the threshold can't flicker
        // its up edge twice (a phantom release).
        trigger[hand] =
            if (wasTrigger) sample.trigger > 0.4f else sample.trigger > 0.6f
        grip[hand] =
            if (wasGrip) sample.squeeze > 0.5f else sample.squeeze > 0.7f
        secondary[hand] = sample.secondary
        val trig = trigger[hand]
        val triggerDown = trig && !wasTrigger
        val triggerUp = !trig && wasTrigger
        val gripDown = grip[hand] && !wasGrip
        val secDown = secondary[hand] && !wasSecondary
        val hold = holds[hand]
        // Gestures end exactly as in cancel(), but only for this hand.
        if (!sample.active) {
            // Controller gone mid-gesture: close it cleanly.
            when (hold) {
                is Hold.Press ->
                    out.events += XrPointerEvent.Cancel(hold.panel, hand)
                is Hold.Move -> out.events += XrPointerEvent.Moved(hold.panel)
                is Hold.Resize -> out.events += XrPointerEvent.Resized(hold.panel)
                else -> Unit
            }
            holds[hand] = Hold.None
            return
        }
        val aim = sample.aim
        when (hold) {
            is Hold.Move -> {
                val panel = hold.panel
                // Thumbstick dolly: up/down scales the grab distance.
                if (kotlin.math.abs(sample.stickY) > 0.2f) {
                    // Example: a 1 m grab with full stick up and dt 0.016 becomes 1 × (1 + 1.2 ×
                    // 0.016) ≈ 1.019 m. It is always kept within 0.4–3 m.
                    val distance =
                        (
                            hold.offset.length *
                                (1f + sample.stickY * 1.2f * dtSeconds)
                        ).coerceIn(0.4f, 3f)
                    hold.offset = hold.offset.normalized() * distance
                }
                // The stored offset is re-applied to the live aim, so the panel follows the
                // controller and turns to face the head.
                val point = aim.toWorld(hold.offset)
                panel.pose =
                    Pose(panel.kind.orient(point, head.position), point)
                out.masks[hand] = true
                out.lasers[hand] = hold.offset.length
                // The button that started the move ends it: grip for grip grabs, trigger for bar
                // and head drags.
                val release = if (hold.byGrip) !grip[hand] else !trig
                if (release) {
                    holds[hand] = Hold.None
                    out.events += XrPointerEvent.Moved(panel)
                }
                return
            }
            is Hold.Resize -> {
                val panel = hold.panel
                out.masks[hand] = true
                val hit =
                    hold.panel.hitPlane(
                        aim,
                        false,
                        hold.plane,
                        hold.width,
                        hold.height,
                    )
                if (hit != null) {
                    // Drag the corner: the fixed (opposite) corner holds.
                    val halfW = -hold.width / 2f
                    val halfH = hold.height / 2f
                    val newW =
                        (hold.width + hit.x - hold.startX)
                            .coerceIn(0.3f, 1.6f)
                    val newH =
                        (hold.height + hold.startY - hit.y)
                            .coerceIn(0.3f, 1.6f)
                    panel.width = newW
                    panel.height = newH
                    panel.pose =
                        Pose(
                            hold.plane.orientation,
                            hold.plane.toWorld(
                                Vec3(
                                    halfW + newW / 2f,
                                    halfH - newH / 2f,
                                    0f,
                                ),
                            ),
                        )
                    out.lasers[hand] = hit.distance
                }
                // On release the size and pose stay as set on the last frame that hit the plane.
                if (!trig) {
                    holds[hand] = Hold.None
                    out.events += XrPointerEvent.Resized(panel)
                }
                return
            }
            is Hold.Press -> {
                val panel = hold.panel
                out.masks[hand] = true
                val hit = panel.hitPlane(aim, false)
                if (hit != null) {
                    val x = panel.pixelX(hit.x)
                    val y = panel.pixelY(hit.y)
                    // Move is only sent when the pixel changes, not on every frame.
                    if (x != hold.x || y != hold.y) {
                        out.events += XrPointerEvent.Move(panel, x, y, hand)
                    }
                    hold.x = x
                    hold.y = y
                    out.lasers[hand] = hit.distance
                    out.point(panel, x, y)
                }
                if (secDown) out.events += XrPointerEvent.Back(panel)
                // If the aim is off the panel on release, the press is cancelled rather than sent
                // as Up.
                if (triggerUp || !trig) {
                    out.events +=
                        if (hit != null) {
                            XrPointerEvent.Up(
                                panel,
                                hold.x,
                                hold.y,
                                hand,
                            )
                        } else {
                            XrPointerEvent.Cancel(panel, hand)
                        }
                    holds[hand] = Hold.None
                }
                return
            }
            is Hold.HeadPress -> {
                val panel = hold.panel
                out.masks[hand] = true
                val hit = panel.hitPlane(aim, false)
                if (hit != null) {
                    out.lasers[hand] = hit.distance
                    val moved =
                        Vec3(
                            hit.x - hold.startX,
                            hit.y - hold.startY,
                            0f,
                        ).length >
                            HEAD_DRAG_METRES
                    if (moved) {
                        // The gesture is a drag: switch to grab-move, no click.
                        holds[hand] = Hold.Move(panel, hold.offset, byGrip = false)
                        val point = aim.toWorld(hold.offset)
                        panel.pose =
                            Pose(panel.kind.orient(point, head.position), point)
                        return
                    }
                }
                if (!trig) {
                    holds[hand] = Hold.None
                    // Click only if the release still lands on the panel.
                    if (panel.hit(aim) != null) out.events += XrPointerEvent.Click(panel)
                }
                return
            }
            Hold.None -> Unit
        }
        // No gesture in flight: aim at everything, route a fresh grab.
        val hits = panels.mapNotNull { it.hit(aim) }
        // The nearest hit wins. With no hit the hand reports no mask, laser or cursor.
        val target = hits.minByOrNull { it.distance } ?: return
        val panel = target.panel
        out.masks[hand] = true
        out.lasers[hand] = target.distance
        val x = panel.pixelX(target.x)
        val y = panel.pixelY(target.y)
        out.point(panel, x, y)

        // The opposite hand's existing gesture owns its panel: no double-grab.
        val other = holds[1 - hand]
        val stolen = held(other)
        // Two hands may both press one panel, but a panel under the other hand's Move, Resize or
        // HeadPress can't be grabbed or pressed. It can still be scrolled and sent Back.
        if (stolen !== panel || other is Hold.Press) {
            if (gripDown) {
                // Grip grabs the panel wherever it is aimed.
                holds[hand] =
                    Hold.Move(panel, aim.toLocal(panel.pose.position), byGrip = true)
                out.ticks[hand] = true
                return
            } else if (triggerDown && panel.kind == XrPanelKind.PET_HEAD) {
                // The Pet head is a button AND a handle: defer to choose
                // click (didn't move) vs grab-move (did).
                holds[hand] =
                    Hold.HeadPress(panel, target.x, target.y, aim.toLocal(panel.pose.position))
            } else if (triggerDown && panel.inResizeGrip(target)) {
                // The pose and size are frozen so later hits are measured in the plane as it was
                // at grab time.
                holds[hand] =
                    Hold.Resize(
                        panel,
                        panel.pose,
                        panel.width,
                        panel.height,
                        target.x,
                        target.y,
                    )
                out.ticks[hand] = true
                return
            } else if (triggerDown && panel.inBar(target) && !panel.inBarButtons(target)) {
                // Trigger-drag on the bar moves the panel; its buttons still click.
                holds[hand] =
                    Hold.Move(panel, aim.toLocal(panel.pose.position), byGrip = false)
                out.ticks[hand] = true
                return
            } else if (triggerDown) {
                holds[hand] = Hold.Press(panel, x, y)
                out.events += XrPointerEvent.Down(panel, x, y, hand)
            }
        }
        // Scroll and Back only apply when this frame opened no gesture.
        if (holds[hand] === Hold.None) {
            if (abs(sample.stickY) > 0.25f) {
                out.events +=
                    XrPointerEvent.Scroll(panel, x, y, sample.stickY * SCROLL_PER_SECOND * dtSeconds)
            }
            if (secDown) out.events += XrPointerEvent.Back(panel)
        }
    }

    companion object {
        /**
         * Scroll amount per second at full stick deflection.
         */
        const val SCROLL_PER_SECOND = 12f
        /** Past this much head-anchor motion a head-press is read as a drag. */
        const val HEAD_DRAG_METRES = 0.02f
    }
}
