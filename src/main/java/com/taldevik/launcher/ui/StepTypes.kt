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
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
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

    /** This modifier, revealed as row [index]. */
    @JvmName("stepItemOf")
    fun Modifier.stepItem(index: Int): Modifier = stepItem(this, index)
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

/**
 * Where the moving edge of a step-out panel [panelWidth] wide rests: folded into the [pill]
 * (first) and grown out (second), in a host [hostWidth] wide. A panel on the left grows its left
 * edge leftwards from the pill's right; one on the right grows its right edge rightwards from the
 * pill's left.
 */
fun stepReach(side: StepSide, pill: Rect, hostWidth: Float, panelWidth: Float): Pair<Float, Float> =
    when (side) {
        StepSide.Left -> pill.left to (pill.right - panelWidth).coerceAtLeast(0f)
        StepSide.Right -> pill.right to (pill.left + panelWidth).coerceAtMost(hostWidth)
    }

fun stepReach(side: StepSide, pill: Rect, hostWidth: Float, panelWidth: Int): Pair<Float, Float> =
    stepReach(side, pill, hostWidth, panelWidth.toFloat())

/** The corner radius of a step-out panel's box, and of the joints where it meets its pill. */
val OutBoxCorner: Dp = 14.dp
val OutFillet: Dp = 8.dp

/** [a] to [b] by [t]. */
fun lerpF(a: Float, b: Float, t: Float): Float = a + (b - a) * t

/**
 * The side a step-out panel opens on: the [preferred] one, unless only the other has room for a
 * panel [maxBox] wide beside the [pill] in a host [hostWidth] wide.
 */
fun fitStepSide(preferred: StepSide, pill: Rect, hostWidth: Float, maxBox: Float): StepSide {
    val need = maxBox.coerceAtMost(hostWidth)
    val fitsLeft = pill.right >= need
    val fitsRight = hostWidth - pill.left >= need
    val left = if (preferred == StepSide.Left) fitsLeft || !fitsRight else !(fitsRight || !fitsLeft)
    return if (left) StepSide.Left else StepSide.Right
}

/**
 * The outline of a step-out panel grown to the left: the [pill] (corner radius [corner]) joined to
 * the box that spans from the moving [edge] to the pill's right edge and from [top] down to
 * [bottom] (corner radius [boxCorner]), through a neck as wide as the pill, rounded by [fillet].
 */
fun stepPath(path: Path, pill: Rect, edge: Float, bottom: Float, top: Float, boxCorner: Float, fillet: Float, corner: Float) {
    stepOutline(path, pill, Rect(minOf(edge, pill.left), top, pill.right, maxOf(bottom, top)), boxCorner, fillet, corner)
}

/** [stepPath] for a panel grown to the right: the box spans from the pill's left edge to [edge]. */
fun stepPathRight(path: Path, pill: Rect, edge: Float, bottom: Float, top: Float, boxCorner: Float, fillet: Float, corner: Float) {
    stepOutline(path, pill, Rect(pill.left, top, maxOf(edge, pill.right), maxOf(bottom, top)), boxCorner, fillet, corner)
}

/** [stepPath] with the pill's [corner] radius in dp, drawn in this scope's density. */
fun DrawScope.stepPath(path: Path, pill: Rect, edge: Float, bottom: Float, top: Float, boxCorner: Float, fillet: Float, corner: Dp) =
    stepPath(path, pill, edge, bottom, top, boxCorner, fillet, corner.toPx())

/** [stepPathRight] with the pill's [corner] radius in dp, drawn in this scope's density. */
fun DrawScope.stepPathRight(path: Path, pill: Rect, edge: Float, bottom: Float, top: Float, boxCorner: Float, fillet: Float, corner: Dp) =
    stepPathRight(path, pill, edge, bottom, top, boxCorner, fillet, corner.toPx())

private fun stepOutline(path: Path, pill: Rect, box: Rect, boxCorner: Float, fillet: Float, corner: Float) {
    val pillPath = Path().apply { addRoundRect(RoundRect(pill, CornerRadius(corner))) }
    val boxPath = Path().apply { addRoundRect(RoundRect(box, CornerRadius(boxCorner.coerceAtMost(box.height / 2f)))) }
    // The neck fills the gap between the pill and the box, under the pill's rounded bottom.
    val neck = Path().apply {
        addRoundRect(
            RoundRect(
                Rect(pill.left, pill.center.y, pill.right, (box.top + boxCorner).coerceAtLeast(pill.center.y)),
                CornerRadius(fillet.coerceAtMost(pill.width / 2f)),
            ),
        )
    }
    val joined = Path()
    joined.op(pillPath, neck, PathOperation.Union)
    path.reset()
    if (box.height > 0f && box.width > 0f) path.op(joined, boxPath, PathOperation.Union) else path.addPath(joined)
}
