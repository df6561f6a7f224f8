package com.taldevik.launcher

import android.graphics.Rect

/** Exposes the current PiP bounds from the activity. */
internal class SessionPipBoundsProvider(private val activity: SessionActivity) : () -> Rect {
  /**
   * Asks the activity on each call, so callers get current bounds.
   */
  override fun invoke(): Rect = activity.pipBounds()
}
