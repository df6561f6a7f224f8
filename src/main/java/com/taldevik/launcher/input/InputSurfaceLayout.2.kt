package com.taldevik.launcher.input

/** Display order of the Edit-mode Extras quick buttons. */
internal val QUICK_BUTTONS: List<InputCommand> =
    listOf(InputCommand.STEAM, InputCommand.QUICK_ACCESS, InputCommand.KEYBOARD)

/** The legacy cluster controls grouped into the visual D-pad gizmo. */
internal val DPAD = setOf(InputControl.UP, InputControl.RIGHT, InputControl.DOWN, InputControl.LEFT)

/** The quick-button command this element stands for, or `null` if it is none of them. */
internal val InputSurfaceElement.quickButton: InputCommand?
    get() = when (id) {
        "legacy:${InputControl.GUIDE.id}" -> InputCommand.STEAM
        "legacy:${InputControl.QAM.id}" -> InputCommand.QUICK_ACCESS
        "builtin:keyboard" -> InputCommand.KEYBOARD
        else -> null
    }

/** Shrink or grow each element of a selection, moving its centre relative to its anchor. */
internal fun List<InputSurfaceElement>.scaled(factor: Float): List<InputSurfaceElement> =
    map { element ->
        val width = (element.width * factor).coerceIn(0.03f, 1f)
        // Sizes stay between 0.03 and the full screen, so repeated shrinking stops at 0.03.
        val height = (element.height * factor).coerceIn(0.03f, 1f)
        // Example: x 0.1, width 0.2 and factor 2 give a centre of 0.2 in the left third, so the
        // centre moves to 0.4 and x becomes 0.2.
        val centreX = element.x + element.width / 2f
        val centreY = element.y + element.height / 2f
        // Each centre's distance to its anchor (edge or middle) scales with the factor.
        val destinationX = centreX.anchor().let { it + (centreX - it) * factor }
        val destinationY = centreY.anchor().let { it + (centreY - it) * factor }
        element.copy(
            x = (destinationX - width / 2f).coerceIn(0f, 1f - width),
            y = (destinationY - height / 2f).coerceIn(0f, 1f - height),
            width = width,
            height = height,
        ).bounded()
    }

/** The point a position scales toward: the near edge in the outer thirds, the middle otherwise. */
private fun Float.anchor(): Float = when {
    // The bounds are strict, so a centre exactly at a third scales toward the middle.
    this < 1f / 3f -> 0f
    this > 2f / 3f -> 1f
    else -> 0.5f
}

/** Whether this element is one of the four draggable D-pad pieces (legacy id). */
internal val InputSurfaceElement.dpadPiece: Boolean
    get() = id == "legacy:${control.id}" && control in DPAD

/**
 * The elements a dragged element carries: a D-pad piece carries every D-pad piece of [this]
 * list; any other element is alone.
 */
internal fun List<InputSurfaceElement>.groupOf(
    e: InputSurfaceElement,
): List<InputSurfaceElement> =
    if (e.dpadPiece) filter { it.dpadPiece } else listOf(e)
/**
 * The bounding frame of all elements: leftmost x, topmost y, rightmost right edge and bottom
 * edge, as a copy of the first element. Throws on an empty list.
 */
internal fun List<InputSurfaceElement>.frame(): InputSurfaceElement {
    val left = minOf { it.x }
    val top = minOf { it.y }
    val right = maxOf { it.x + it.width }
    val bottom = maxOf { it.y + it.height }
    return first().copy(x = left, y = top, width = right - left, height = bottom - top)
}

/**
 * Uniformly scale all elements about the bounding box centre; the group keeps its internal
 * shape.
 */
internal fun List<InputSurfaceElement>.resizedAroundCentre(factor: Float): List<InputSurfaceElement> {
    // frame() throws on an empty list, so this guard must come first.
    if (isEmpty()) return this
    val frame = frame()
    // The smallest member bounds the shrink so none drops below the minimum size; the frame
    // bounds the growth so it still fits the screen.
    val minSize = minOf { minOf(it.width, it.height) }
    // Example: a frame side of 0.5 and a smallest member of 0.05 allow scales 0.6 to 2. The range
    // is empty, and coerceIn throws, when the smallest member is under 0.03 times the frame's
    // longer side.
    val scale = factor.coerceIn(
        0.03f / minSize,
        1f / maxOf(frame.width, frame.height),
    )
    val newWidth = frame.width * scale
    val newHeight = frame.height * scale
    // Anchor the scaled box around the original centre, pulled back on-screen if it would
    // pass an edge.
    val originX = (frame.x + frame.width / 2f - newWidth / 2f).coerceIn(0f, 1f - newWidth)
    val originY = (frame.y + frame.height / 2f - newHeight / 2f).coerceIn(0f, 1f - newHeight)
    // Offsets from the frame's corner scale by the same factor as sizes, so gaps and alignment
    // inside the group are kept.
    return map { element ->
        val relX = element.x - frame.x
        val relY = element.y - frame.y
        element.copy(
            x = originX + relX * scale,
            y = originY + relY * scale,
            width = element.width * scale,
            height = element.height * scale,
        ).bounded()
    }
}

/**
 * Adopt the defaults' geometry for elements with a matching id, keeping everything else.
 * Elements without a default keep their own geometry.
 */
internal fun List<InputSurfaceElement>.withPositionsOf(
    defaults: List<InputSurfaceElement>,
): List<InputSurfaceElement> {
    // When default ids repeat, the last one wins.
    val defaultById = defaults.associateBy { it.id }
    return map { element ->
        defaultById[element.id]?.let { source ->
            element.copy(
                x = source.x,
                y = source.y,
                width = source.width,
                height = source.height,
            ).bounded()
        } ?: element
    }
}
