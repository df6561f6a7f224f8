/*
 * Supplies the activity's PiP bounds, which may be null.
 */
package com.taldevik.launcher

import android.graphics.Rect

private class SessionActivityPipBoundsProvider(val activity: SessionActivity) : () -> Rect? {
    override fun invoke() = activity.pipBounds()
}
