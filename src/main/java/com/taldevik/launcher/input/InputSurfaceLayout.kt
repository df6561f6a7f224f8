package com.taldevik.launcher.input

import android.content.Context
import androidx.core.content.edit
import org.json.JSONArray
import org.json.JSONObject

object InputSurfaceLayout {
    private fun prefs(context: Context) = context.getSharedPreferences("input-surfaces", Context.MODE_PRIVATE)

    /** Drops all legacy layout blobs. */
    fun resetAll(context: Context) {
        // Clears the stored layouts of every profile in this file, not just one.
        prefs(context).edit { clear() }
    }

    /** Uses a conventional two-stick + face-button landmark shape. */
    fun defaults(): List<InputSurfaceElement> = listOf(
        InputSurfaceElement(InputControl.LEFT_PAD, .02f, .02f, .46f, .65f),
        InputSurfaceElement(InputControl.RIGHT_PAD, .52f, .02f, .46f, .65f),
        InputSurfaceElement(InputControl.A, .02f, .72f, .20f, .25f),
        InputSurfaceElement(InputControl.B, .26f, .72f, .20f, .25f),
        InputSurfaceElement(InputControl.SELECT, .52f, .72f, .20f, .25f),
        InputSurfaceElement(InputControl.START, .76f, .72f, .22f, .25f),
    )

    /**
     * Unlike readLegacy, a missing layout gives an empty list, not defaults.
     */
    fun read(context: Context, profile: String, role: InputRole = InputRole.SECONDARY): List<InputSurfaceElement> =
        InputLibraries.read(context).layout(profile, role)?.elements.orEmpty()

    internal fun hasLegacy(context: Context, profile: String): Boolean = prefs(context).contains(profile)

    internal fun readLegacy(context: Context, profile: String): List<InputSurfaceElement> {
        // A missing profile gives defaults, and so does any parse or version failure below, never
        // a partial list.
        val raw = prefs(context).getString(profile, null) ?: return defaults()
        return runCatching {
            val root = JSONObject(raw)
            require(root.getInt("version") == 1)
            val items = root.getJSONArray("elements")
            buildList {
                // At most 28 entries, the same cap saveLegacy writes. Non-object items, unknown
                // controls and absent or non-numeric coordinates are skipped, and distinctBy then
                // keeps the first element per control.
                for (index in 0 until minOf(items.length(), 28)) {
                    val item = items.optJSONObject(index) ?: continue
                    val control = InputControl.fromId(item.optString("control")) ?: continue
                    val box = listOf("x", "y", "w", "h").map { item.optDouble(it, Double.NaN).toFloat() }
                    if (box.all(Float::isFinite))
                        add(InputSurfaceElement(control, box[0], box[1], box[2], box[3]).bounded())
                }
            }.distinctBy { it.control }
        }.getOrElse { defaults() }
    }

    fun save(context: Context, profile: String, layout: List<InputSurfaceElement>) {
        // Only an existing secondary layout is updated; otherwise the library stays as it is.
        InputLibraries.update(context) { library ->
            val existing = library.layout(profile, InputRole.SECONDARY) ?: return@update library
            library.withLayout(existing.copy(elements = layout.map(InputSurfaceElement::bounded)))
        }
    }

    internal fun saveLegacy(context: Context, profile: String, layout: List<InputSurfaceElement>) {
        val encoded = JSONArray()
        // Deduplicating before take(28) keeps up to 28 distinct controls even when duplicates
        // exist.
        layout.distinctBy { it.control }.take(28).forEach { element ->
            val bounded = element.bounded()
            encoded.put(JSONObject()
                .put("control", bounded.control.id)
                .put("x", bounded.x.toDouble())
                .put("y", bounded.y.toDouble())
                .put("w", bounded.width.toDouble())
                .put("h", bounded.height.toDouble()))
        }
        // readLegacy requires version 1; any other value makes it fall back to defaults.
        prefs(context).edit { putString(profile, JSONObject().put("version", 1).put("elements", encoded).toString()) }
    }
}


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
