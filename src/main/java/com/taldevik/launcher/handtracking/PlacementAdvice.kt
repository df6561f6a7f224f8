package com.taldevik.launcher.handtracking

import com.taldevik.launcher.glasses.Vec3

/**
 * Turns placement and the body frame into one instruction.
 * Body frame checks only apply while the phone is standing or its placement is unknown.
 */
object PlacementAdvice {
    /** Normalized shoulder span bands. */
    const val MIN_SPAN: Float = 0.12f
    const val MAX_SPAN: Float = 0.26f

    /** Minimum room left to the image edge. */
    const val MIN_ROOM: Float = 0.05f

    /**
     * Checks run in order and the first match wins, so a span problem hides edge room and hand
     * problems.
     */
    fun of(
        placement: Placement,
        body: BodyFrame?,
    ): Advice =
        when (placement) {
            Placement.FACE_UP, Placement.FACE_DOWN -> Advice.STAND_UP
            Placement.POINTS_UP, Placement.POINTS_DOWN -> Advice.UPRIGHT
            else -> {
                val current = body
                when {
                    current == null || !current.seen -> Advice.NOT_SEEN
                    current.shoulderSpan > MAX_SPAN -> Advice.MOVE_BACK
                    current.shoulderSpan < MIN_SPAN -> Advice.MOVE_CLOSER
                    // A NaN edge room means it was not measured, and this check is skipped.
                    !current.edgeRoom.isNaN() && current.edgeRoom < MIN_ROOM -> Advice.MOVE_BACK
                    current.hands.any { it == null } -> Advice.SHOW_HANDS
                    else -> Advice.GOOD
                }
            }
        }
}
