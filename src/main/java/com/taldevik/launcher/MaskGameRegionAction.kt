/*
 * Passes an optional home rectangle and a mask flag to the activity's game-region masking as a
 * function value.
 */
package com.taldevik.launcher

import android.graphics.RectF

internal class MaskGameRegionAction(private val activity: SessionActivity) : ((RectF?, Boolean) -> Unit) {
    override fun invoke(home: RectF?, masked: Boolean) = activity.maskGameRegion(home, masked)
}
