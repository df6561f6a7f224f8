/*
 * Declares layer provisioning: createLayer returns an Int id, which layerSurface and destroyLayer
 * then take; layerSurface may return null.
 */
package com.taldevik.launcher.session.xr

import android.content.Context
import android.graphics.Bitmap
import android.view.Surface

interface XrLayerSource {

    val context: Context

    fun createLayer(width: Int, height: Int): Int

    fun layerSurface(id: Int): Surface?

    fun destroyLayer(id: Int)

    /** Leave immersive mode. */
    fun leave()

    fun setOrbImage(image: Bitmap?)
}
