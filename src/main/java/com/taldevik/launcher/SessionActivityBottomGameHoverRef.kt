/*
 * Passes each hover MotionEvent to the activity's bottom game hover handler and returns its
 * Boolean.
 */
package com.taldevik.launcher

import android.view.MotionEvent

internal class SessionActivityBottomGameHoverRef(
    private val activity: SessionActivity,
) : Function1<MotionEvent, Boolean> {
    override fun invoke(ev: MotionEvent): Boolean = activity.onBottomGameHover(ev)
}
