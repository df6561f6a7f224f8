package com.taldevik.launcher.input

import android.view.MotionEvent

/**
 * Detects a 3-finger SHORT tap. It does NOT send input, it only signals that the tap happened.
 *
 * A quick tap where the 3rd finger lands within [LAND_MS] of the first, the fingers are lifted
 * within [TAP_MS] of the 3rd landing, and no finger moves much.
 */
class ThreeFingerTap(private val slopPx: Float) {

    /**
     * Separate from TouchTiming.TAP_MS; these timings belong only to this detector.
     */
    private companion object {
        /** max time from 1st-finger-down to 3rd-finger-down. */
        const val LAND_MS = 250L
        /** max time from 3rd-finger-down to release. */
        const val TAP_MS = 350L
    }

    /** True while a 3-finger gesture is in progress (set when the 3rd finger lands). */
    var active = false
        private set

    private val starts = HashMap<Int, Pair<Float, Float>>()
    private var downAt = 0L
    private var threeAt = 0L
    private var valid = false   // cleared when a finger drifts, more than 3 fingers land, or the 3rd lands too late

    /** Feed every raw touch event; returns true when a 3-finger short tap has just completed (releasing it). */
    fun onTouch(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Each new gesture starts fresh, so an earlier failure or cancel never carries
                // over.
                starts.clear(); active = false; valid = true
                downAt = event.eventTime
                note(event, event.actionIndex)
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                note(event, event.actionIndex)
                // More than 3 fingers is never a 3-finger tap.
                if (event.pointerCount > 3) valid = false
                // Checking !active keeps threeAt from the first time three fingers were down, even
                // if fingers are swapped later.
                if (event.pointerCount == 3 && !active) {
                    active = true
                    threeAt = event.eventTime
                    // Strictly greater: a 3rd finger 250 ms after the first still counts, 251 ms
                    // does not.
                    if (threeAt - downAt > LAND_MS) valid = false // spread too long apart → not a single gesture
                }
            }
            MotionEvent.ACTION_MOVE -> {
                // Any real motion means it's a scroll/drag → disqualify (but don't clear `active`).
                for (i in 0 until event.pointerCount) {
                    val s = starts[event.getPointerId(i)] ?: continue
                    val dx = event.getX(i) - s.first
                    val dy = event.getY(i) - s.second
                    if (kotlin.math.hypot(dx, dy) > slopPx) valid = false
                }
            }
            // Only the last finger lifting decides; ACTION_POINTER_UP is ignored, so a partial
            // lift never fires.
            MotionEvent.ACTION_UP -> {
                // Example: 3rd finger down at 1000 ms, last lift at 1349 fires, at 1350 does not.
                val fire = active && valid && (event.eventTime - threeAt) < TAP_MS
                active = false
                return fire
            }
            MotionEvent.ACTION_CANCEL -> active = false
        }
        return false
    }

    private fun note(event: MotionEvent, index: Int) { starts[event.getPointerId(index)] = event.getX(index) to event.getY(index) }
}
