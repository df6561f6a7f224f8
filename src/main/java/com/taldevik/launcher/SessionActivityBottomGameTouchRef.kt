/*
 * Passes each touch MotionEvent to the activity's bottom game touch handler and returns its
 * Boolean.
 */
package com.taldevik.launcher

import android.view.MotionEvent

internal class SessionActivityBottomGameTouchRef(
    private val activity: SessionActivity,
) : Function1<MotionEvent, Boolean> {
    override fun invoke(ev: MotionEvent): Boolean = activity.onBottomGameTouch(ev)
}
