/*
 * Packages everything a page-flood draw needs into one callable object. Its single argument must
 * be a DrawScope. Invoking it calls drawPageFlood on the captured animatable, passing every stored
 * value, and returns that call's result unchanged.
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter

class PageFloodLambda5(
    private val animatable: Animatable<Float, AnimationVector1D>,
    private val painter: Painter,
    private val origin: Origin,
    private val items: List<List<Any>>,
    private val palette: Palette,
    private val amount: Float,
    private val look: HeroLook,
    private val readable: Painter,
    private val t: MutableState<Float>,
    private val onDone: () -> Any?,
    private val rEdge: MutableState<Float>,
) : (Any) -> Any? {
    override fun invoke(p1: Any): Any? {
        return animatable.drawPageFlood(
            painter,
            origin,
            items,
            palette,
            amount,
            look,
            readable,
            t,
            onDone,
            rEdge,
            p1 as DrawScope,
        )
    }
}
