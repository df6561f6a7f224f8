/*
 * Exposes the activity's game-region copy as a function value: it passes an optional home
 * rectangle, a target size and a nullable-Bitmap callback.
 */
package com.taldevik.launcher

import android.graphics.Bitmap
import android.graphics.RectF

internal class CopyGameRegionAction(private val activity: SessionActivity) : ((RectF?, Int, Int, (Bitmap?) -> Unit) -> Unit) {
    override fun invoke(home: RectF?, targetW: Int, targetH: Int, callback: (Bitmap?) -> Unit) = activity.copyGameRegion(home, targetW, targetH, callback)
}
