/*
 * Holds the step-out panel's arguments in a (Composer, Int) -> Unit object. Each call passes every
 * captured value unchanged to stepOutContent, along with the composer and change flags supplied by
 * that call.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.Dp

/**
 * Restart lambda of the step-out panel: recomposes it with the captured
 * arguments and the given composer and change flags.
 */
internal class StepOutLambda0(
    private val open: Boolean,
    private val pill: Rect,
    private val side: StepSide,
    private val color: Long,
    private val onClosed: () -> Unit,
    private val onOpened: () -> Unit,
    private val pull: Dp,
    private val hostWidth: Float,
    private val mask0: Int,
    private val content: (Composer, Int) -> Unit,
    private val slot: (Float, Composer, Int) -> Unit,
    private val mask1: Int,
    private val mask2: Int,
    private val mask3: Int,
) : (Composer, Int) -> Unit {
    /**
     * Only composer and changed differ from one call to the next. The mask0 to mask3 values are
     * the ones captured at construction, passed through untouched beside them, and the Unit result
     * of stepOutContent is returned as is.
     */
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) = stepOutContent(
        open = open,
        pill = pill,
        side = side,
        color = color,
        onClosed = onClosed,
        onOpened = onOpened,
        pull = pull,
        hostWidth = hostWidth,
        mask0 = mask0,
        content = content,
        slot = slot,
        mask1 = mask1,
        mask2 = mask2,
        mask3 = mask3,
        composer = composer,
        changed = changed,
    )
}
