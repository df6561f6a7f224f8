package com.taldevik.launcher

/** Reports whether a control takes the touch at the given point. */
internal class SessionControlTouchTarget(private val activity: SessionActivity) :
  (Float, Float) -> Boolean {
  /**
   * True means a control takes this touch; coordinates pass through unchanged.
   */
  override fun invoke(x: Float, y: Float): Boolean = activity.controlTakesTouchAt(x, y)
}
