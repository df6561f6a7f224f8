/*
 * Holds every argument of one stepOutPanelContent call, so the composition runtime can repeat that
 * call by itself with a new Composer and changed value.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.Dp

// Recomposes the step-out panel with the arguments captured from its last composition.
public class StepOutContentRestartLambda(
    public val visible: Boolean,
    public val anchor: Rect,
    public val side: StepSide,
    public val color: Long,
    public val primaryAction: Function0<*>,
    public val secondaryAction: Function0<*>,
    public val width: Dp?,
    public val fraction: Float,
    public val count: Int,
    public val header: Function2<*, *, *>,
    public val content: Function3<*, *, *, *>,
    public val changedBits: Int,
    public val defaultBits: Int,
) : Function2<Composer, Int, Any?> {

    override fun invoke(composer: Composer, changed: Int): Any? {
        // Only changedBits and defaultBits are stored here, not the extra mask the animated
        // variant keeps, so this call passes two masks. Both are Int, so their order must match
        // stepOutPanelContent, because swapping them would still compile.
        return stepOutPanelContent(
                this.visible,
                this.anchor,
                this.side,
                this.color,
                this.primaryAction,
                this.secondaryAction,
                this.width,
                this.fraction,
                this.count,
                this.header,
                this.content,
                this.changedBits,
                this.defaultBits,
                composer,
                changed)
    }
}
