/*
 * A FrameLayout that allows the default pointer icon only when platformPointerShown is true; for
 * false or null it returns no icon.
 */
package com.taldevik.launcher

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.PointerIcon
import android.widget.FrameLayout

@SuppressLint("ViewConstructor")
private class PointerIconFrameLayout(private val activity: SessionActivity) : FrameLayout(activity) {
    override fun onResolvePointerIcon(event: MotionEvent, pointerIndex: Int): PointerIcon? =
        if (activity.platformPointerShown == true) super.onResolvePointerIcon(event, pointerIndex) else null
}
