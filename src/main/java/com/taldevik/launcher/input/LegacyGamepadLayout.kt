package com.taldevik.launcher.input

/**
 * Moves each stored element by the offset between its `from` and `to` layouts and scales
 * its size by `sizeFrom` → `sizeTo`, clamped to the unit square. Elements missing from
 * `from` or `to` are kept unchanged.
 */
fun rescaleBetween(
    stored: List<InputSurfaceElement>,
    from: List<InputSurfaceElement>,
    to: List<InputSurfaceElement>,
    sizeFrom: List<InputSurfaceElement> = from,
    sizeTo: List<InputSurfaceElement> = to,
): List<InputSurfaceElement> {
    val fromById = from.associateBy { it.id }
    val toById = to.associateBy { it.id }
    val sizeFromById = sizeFrom.associateBy { it.id }
    val sizeToById = sizeTo.associateBy { it.id }
    return stored.map { element ->
        val fromRect = fromById[element.id] ?: return@map element
        val toRect = toById[element.id] ?: return@map element
        val oldRect = sizeFromById[element.id] ?: fromRect
        val targetRect = sizeToById[element.id] ?: toRect
        // Size scales by targetRect/oldRect, with a floor of 0.03. For example, width 0.2 with old
        // 0.1 and target 0.15 gives 0.3.
        val width = (element.width * targetRect.width / oldRect.width).coerceIn(0.03f, 1f)
        val height = (element.height * targetRect.height / oldRect.height).coerceIn(0.03f, 1f)
        // The element keeps its center offset from its reference rect. If from is centered at 0.3,
        // to at 0.5, and the element at 0.35, the new center is 0.55.
        val centerX = toRect.x + toRect.width / 2 + (element.x + element.width / 2 - fromRect.x - fromRect.width / 2)
        val centerY = toRect.y + toRect.height / 2 + (element.y + element.height / 2 - fromRect.y - fromRect.height / 2)
        // Clamping to [0, 1 - size] keeps the whole element inside the unit square.
        element.copy(
            x = (centerX - width / 2).coerceIn(0f, 1f - width),
            y = (centerY - height / 2).coerceIn(0f, 1f - height),
            width = width,
            height = height,
        ).bounded()
    }
}
