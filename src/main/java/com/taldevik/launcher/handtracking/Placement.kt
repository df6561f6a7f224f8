package com.taldevik.launcher.handtracking

/**
 * How the phone is currently standing or being held.
 */
enum class Placement {
    /**
     * PlacementAdvice gives UNKNOWN the same body-frame checks as STANDING.
     */
    UNKNOWN,
    STANDING,
    FACE_UP,
    FACE_DOWN,
    POINTS_UP,
    POINTS_DOWN,
}
