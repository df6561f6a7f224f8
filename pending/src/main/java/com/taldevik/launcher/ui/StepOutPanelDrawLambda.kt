/*
 * Packs one panel's geometry, colors, animation handles and state holders, so a draw block can
 * hand them all to StepOutPanel3.drawLambda. The object is a plain (DrawScope) -> Any? function,
 * so it fits any draw callback of that shape. Each invocation repeats the same forwarding with the
 * DrawScope it is given.
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope

// Draws the panel outline with the values captured from the panel's composition.
public class StepOutPanelDrawLambda(
    public val side: StepSide,
    public val path: Path,
    public val rect: Rect,
    public val leadProgress: Animatable<Float, AnimationVector1D>,
    public val trailProgress: Animatable<Float, AnimationVector1D>,
    public val startX: Float,
    public val startY: Float,
    public val endX: Float,
    public val endY: Float,
    public val enabled: Boolean,
    public val fillColor: Long,
    public val strokeColor: Long,
    public val fadeProgress: Animatable<Float, AnimationVector1D>,
    public val tintColor: Long,
    public val strokeWidth: Float,
    public val shownState: MutableState<*>,
    public val movingState: MutableState<*>,
    public val cornerRadius: Float,
) : Function1<DrawScope, Any?> {

    /**
     * The Animatable and MutableState fields are object references, so every call passes the live
     * holders. The Float, Boolean and Long fields stay at the values fixed when this object was
     * built.
     */
    override fun invoke(drawScope: DrawScope): Any? {
        // Many arguments share a type, such as startX through endY and the three Long colors, so
        // this order must match drawLambda exactly. A swap would compile and silently pass
        // mismatched values.
        return StepOutPanel3.drawLambda(
                this.side,
                this.path,
                this.rect,
                this.leadProgress,
                this.trailProgress,
                this.startX,
                this.startY,
                this.endX,
                this.endY,
                this.enabled,
                this.fillColor,
                this.strokeColor,
                this.fadeProgress,
                this.tintColor,
                this.strokeWidth,
                this.shownState,
                this.movingState,
                this.cornerRadius,
                drawScope)
    }
}
