package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.background
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Which side of its pill a step-out panel prefers to open on. */
enum class StepSide { Left, Right }

/**
 * A step-out question: a panel that grows out of the pill at [anchor] (root coordinates) on
 * [side], in [accent], with a [header] over its [items] rows drawn by [body].
 */
class StepAsk(
    val anchor: Rect,
    val side: StepSide,
    val accent: Color,
    val pillCorner: Dp,
    val items: Int,
    val header: @Composable () -> Unit = {},
    val maxWidth: Dp = 320.dp,
    val body: @Composable StepOutScope.() -> Unit,
)

/** The one step-out panel of the screen, shown by the steps layer. */
object Steps {
    /** The step shown, or null. */
    var step: StepAsk? by mutableStateOf(null)
        private set

    /** False while the shown step folds back into its pill. */
    var open: Boolean by mutableStateOf(false)
        private set

    fun ask(ask: StepAsk) {
        step = ask
        open = true
    }

    /** Folds the panel back; it leaves once the fold has finished ([closed]). */
    fun fold() {
        open = false
    }

    fun dismiss() = fold()

    /** Removes the step at once, without folding. */
    fun drop() {
        open = false
        step = null
    }

    /** The fold of [ask] has finished. */
    fun closed(ask: StepAsk) {
        if (step === ask && !open) step = null
    }
}

/**
 * What a step-out body draws in: the reveal progress of each row ([pieces]), the requester of
 * the row that takes focus first, whether the panel is [open] and its height cap.
 */
class StepOutScope(
    val pieces: List<Animatable<Float, AnimationVector1D>>,
    val first: FocusRequester,
    val open: Boolean,
    val maxHeight: Dp,
) {
    /** Row [index] fades and rises in with its piece of the reveal. */
    fun stepItem(modifier: Modifier, index: Int): Modifier = modifier.graphicsLayer {
        val p = pieces.getOrNull(index)?.value ?: 1f
        alpha = p
        translationY = (1f - p) * 8.dp.toPx()
    }
}

/** The title row of a step-out panel. */
@Composable
fun StepOutScope.StepTitle(text: String) {
    Text(
        text,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = stepItem(Modifier, 0).padding(start = 4.dp, bottom = 6.dp),
    )
}

/**
 * One choice of a step-out panel; clicks count only while the panel is [open] and the choice
 * [enabled]. [destructive] draws it in the error colour.
 */
@Composable
fun StepChoice(
    text: String,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    open: Boolean = true,
    enabled: Boolean = true,
    destructive: Boolean = false,
    onClick: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val shape = RoundedCornerShape(10.dp)
    Text(
        text,
        color = when {
            destructive -> colors.error
            selected -> colors.primary
            else -> colors.onBackground
        },
        fontSize = 14.sp,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 40.dp)
            .background(if (selected) colors.primary.copy(alpha = 0.12f) else Color.Transparent, shape)
            .focusGlide(shape)
            .clickable(enabled = open && enabled, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
    )
}
