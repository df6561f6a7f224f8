/*
 * Places the touch controls of a saved input layout on a screen of a given size, giving each
 * element's position and size as fractions of that screen. elements calls placeElements, which
 * chooses the layout's orientation with oriented and asks reference which screen size the stored
 * gamepad matches. It then either fits the saved positions with fit and anchor, or rebuilds the
 * gamepad controls through LegacyGamepadLayout and one of the geometry placers, and passes docked
 * results through scaleDocked. withFrame and editorFrame work the other way, folding edited
 * positions back into a SavedInputLayout whose rotated list holds the frame for the other
 * orientation. Elements are matched by id throughout.
 */
package com.taldevik.launcher.input

import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.view.WindowInsets
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.session.SessionState
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Holds only constants; controller preferences are read again through ControllerPrefs.read on each
 * call that needs them.
 */
object OnScreenLayout {
    /**
     * Describes a docked arrangement: the orientation to lay out for, whether grips are used, and
     * which controls sit on the left and right halves. These values are passed straight to
     * LegacyGamepadLayout.dock, and a non-null Dock also makes elements clear alwaysShown on
     * sticks.
     */
    data class Dock(
        val portrait: Boolean,
        val grips: Boolean,
        val left: InputControl = InputControl.LS,
        val right: InputControl = InputControl.RS,
    ) {
        companion object {
            /**
             * Builds a gripped Dock whose side controls follow the sticks and trackpads in the
             * saved gamepad.
             */
            fun deck(portrait: Boolean, gamepad: SavedInputLayout?): Dock {
                // Kind of the first stick or trackpad found on the requested half of the layout.
                fun side(right: Boolean): InputElementKind? =
                    gamepad?.elements?.firstOrNull {
                        (it.kind == InputElementKind.STICK || it.kind == InputElementKind.TRACKPAD) &&
                            (it.x + it.width / 2f >= .5f) == right
                    }?.kind

                // The defaults differ by side. The left side becomes a trackpad only if one is
                // found there, while the right side becomes a stick only if one is found there.
                // With a null layout, or one with neither kind, the result is LS on the left and
                // RIGHT_PAD on the right.
                val left = if (side(false) == InputElementKind.TRACKPAD) InputControl.LEFT_PAD else InputControl.LS
                val right = if (side(true) == InputElementKind.STICK) InputControl.RS else InputControl.RIGHT_PAD
                return Dock(portrait, true, left, right)
            }
        }
    }

    /**
     * Id of the built-in keyboard element; isGamepad counts it as a gamepad control alongside the
     * "legacy:" ids.
     */
    private const val KEYBOARD_ID = "builtin:keyboard"
    /**
     * Largest per-coordinate difference, in screen fractions, that matches still accepts as equal.
     */
    private const val TOLERANCE = 0.01f
    /**
     * Rear controls that optional treats as removable, together with trackpads.
     */
    private val REAR = setOf(InputControl.L4, InputControl.L5, InputControl.R4, InputControl.R5)
    /**
     * Controls left out when a portrait layout is packed into one cluster.
     */
    private val BAR = setOf(InputControl.GUIDE, InputControl.QAM)

    /**
     * A null layout gives false; the controller string must equal one of the two names exactly.
     */
    internal fun supportsFloatingSteamControls(controller: String, layout: SavedInputLayout?): Boolean =
        layout?.overlay == true && (controller == "deck" || controller == "steamcontroller")

    fun elements(
        context: Context, saved: SavedInputLayout?, width: Int, height: Int, safe: Rect, buttonsOnly: Boolean = false,
        dock: Dock? = null, rearButtons: Boolean? = null, trackpads: Boolean? = null,
    ): List<InputSurfaceElement> {
        val placed = placeElements(context, saved, width, height, safe, buttonsOnly, dock, rearButtons, trackpads)
        // After placement, sticks of a docked layout stop being always shown; all other elements,
        // and every element of an undocked layout, come back as placed.
        return if (dock == null) placed else placed.map { if (it.kind == InputElementKind.STICK) it.copy(alwaysShown = false) else it }
    }

    private fun placeElements(
        context: Context, saved: SavedInputLayout?, width: Int, height: Int, safe: Rect, buttonsOnly: Boolean,
        dock: Dock?, rearButtons: Boolean?, trackpads: Boolean?,
    ): List<InputSurfaceElement> {
        // A null layout yields no elements. A zero or negative screen size returns the saved
        // fractions unscaled.
        if (saved == null) return emptyList()
        if (width <= 0 || height <= 0) return saved.elements
        // The dock's orientation wins over the screen's; a square screen counts as landscape.
        val portrait = dock?.portrait ?: (height > width)
        val view = oriented(saved, portrait)
        val base = view.elements
        val forScaling = LegacyGamepadLayout(context, width, height, safe, view.scale)
        // size is the reference width and height used to rescale saved fractions. adapt is true
        // only when the stored gamepad matched a generated one.
        val (size, adapt) = reference(context, view, width, height)

        // In undocked buttons-only mode, the generator supplies the buttons, and only always-shown
        // elements are kept from the saved layout, fitted to the screen.
        if (buttonsOnly && dock == null) {
            val generated = forScaling.buttonsOnly(base)
            val others = base.filter { it.alwaysShown }
            return generated + fit(others, size.first, size.second, width, height, safe)
        }
        // A portrait layout docked in portrait without grips is packed into one cluster.
        if (dock != null && dock.portrait && !dock.grips && !adapt && view.aspect > 0f && view.aspect < 1f) {
            val hasGamepad = base.any { isGamepad(it) }
            if (hasGamepad) {
                // Because && binds tighter than ||, non-gamepad elements stay unless they are
                // always shown, while gamepad elements also lose the keyboard and the BAR
                // controls.
                val head = base.filter { !it.alwaysShown && (!isGamepad(it) || it.id != KEYBOARD_ID && it.control !in BAR) }
                // The packed cluster is then scaled by the controller size preference; for
                // example, 120 gives a factor of 1.2.
                return scaleDocked(
                    context, cluster(head, view.aspect, width, height, safe),
                    ControllerPrefs.read(context).size / 100f, width, height, safe,
                )
            }
        }
        // Gamepad controls are regenerated when the stored ones matched a generated layout. They
        // are also regenerated when an overlay pad exists, the layout has gamepad controls, and
        // the layout is docked or its orientation is the opposite of the screen's: a landscape
        // layout on a tall screen, or a portrait layout on a wide or square one.
        val useGenerated = adapt || PadKit.forOverlay(context, view) != null &&
            base.any { isGamepad(it) } &&
            (dock != null || height > width && view.aspect >= 1f || height <= width && view.aspect > 0f && view.aspect < 1f)

        val gamepad = if (useGenerated) base.filter { isGamepad(it) } else emptyList()
        // Everything not regenerated is rescaled from the reference size; a docked layout also
        // drops always-shown elements here.
        val others = fit(base.filter { !(useGenerated && isGamepad(it)) && (dock == null || !it.alwaysShown) }, size.first, size.second, width, height, safe)
        var placed = if (gamepad.isEmpty()) emptyList() else if (dock != null) forScaling.dock(gamepad, dock.portrait, dock.grips, dock.left, dock.right)
            else forScaling.regenerate(gamepad)
        // Optional gamepad controls that the generator did not produce are kept with their saved
        // fractions, but only when undocked.
        val optional = gamepad.filter { dock == null && optional(it) && placed.none { item -> item.id == it.id } }
        placed = placed + optional + others
        // Keep the saved element order, then append generated elements the layout didn't have.
        placed = placed.associateBy { it.id }.let { map ->
            base.mapNotNull { map[it.id] } + placed.filter { gp -> base.none { it.id == gp.id } }
        }
        // Converts the size preference from percent to a factor.
        val scale = ControllerPrefs.read(context).size / 100f
        // True only for regenerated layouts when ControllerPrefs.layout returns empty for both the
        // reference size and the actual screen size. In that case the geometry placers below
        // position the controls.
        val placedSaved = useGenerated && ControllerPrefs.layout(context, size.first.toInt(), size.second.toInt()).isEmpty() &&
            ControllerPrefs.layout(context, width, height).isEmpty()
        val pad = PadKit.forOverlay(context, view)
        // Without an overlay pad, only docked scaling and the portrait stick shrink apply.
        if (pad == null) {
            if (dock != null) placed = scaleDocked(context, placed, scale, width, height, safe)
            if (portrait && placedSaved) placed = placed.map { it.shrinkDefaultPortraitStick() }
            return placed
        }
        // Combines the layout's own scale with the size preference; for example, 1.0 × 1.2 gives
        // 1.2.
        val padScale = view.scale * scale
        // Branch order matters: the geometry placers take precedence whenever placedSaved holds.
        // Landscape or square undocked screens use ControllerOverlayGeometry and every other case
        // uses the portrait geometry. Null optional-control flags reach those placers as false but
        // reach FloatingSteamOverlay unchanged.
        return when {
            placedSaved && dock == null && height <= width -> {
                ControllerOverlayGeometry(width, height, safe, context.resources.displayMetrics, padScale).place(placed, pad, rearButtons == true, trackpads == true)
            }
            placedSaved -> {
                placed = ControllerPortraitGeometry(width.toFloat(), height.toFloat(), safe, context.resources.displayMetrics.density).place(placed, pad, dock != null, padScale, rearButtons == true, trackpads == true)
                if (dock != null) placed = scaleDocked(context, placed, scale, width, height, safe)
                if (portrait) placed = placed.map { it.shrinkDefaultPortraitStick() }
                placed
            }
            dock == null && pad.steam -> {
                val densityScale = context.resources.displayMetrics.density
                FloatingSteamOverlay(width, height, safe, densityScale).place(placed, useGenerated, rearButtons, trackpads)
            }
            // An undocked layout on a non-Steam pad keeps the merged placement as is.
            dock == null -> placed
            else -> {
                scaleDocked(context, placed, scale, width, height, safe)
            }
        }
    }

    /**
     * Only sticks with the default "legacy:" id are changed. They shrink to 88% about the same
     * centre; for example, a width of 0.2 becomes 0.176 and x moves right by 0.012.
     */
    private fun InputSurfaceElement.shrinkDefaultPortraitStick(): InputSurfaceElement {
        if (kind != InputElementKind.STICK || id != "legacy:${control.id}") return this
        val nextW = width * 0.88f
        val nextH = height * 0.88f
        return copy(x = x + (width - nextW) / 2f, y = y + (height - nextH) / 2f, width = nextW, height = nextH)
    }

    /**
     * Scales each gamepad element about its centre by scale and keeps it inside the safe area,
     * leaving other elements untouched. Above a scale of 1, it then lines up the trigger and
     * bumper pairs and, unless a custom layout is saved for this size, pushes overlapping controls
     * apart.
     */
    private fun scaleDocked(context: Context, elements: List<InputSurfaceElement>, scale: Float, width: Int, height: Int, safe: Rect): List<InputSurfaceElement> {
        // Safe-area bounds in screen fractions. For example, a width of 1000 with 40-pixel side
        // insets gives left 0.04, right 0.96 and maxW 0.92.
        val availableW = (width - safe.left - safe.right).coerceAtLeast(1).toFloat()
        val maxW = availableW / width
        val maxH = (height - safe.top - safe.bottom).coerceAtLeast(1).toFloat() / height
        val left = safe.left / width.toFloat()
        val right = (width - safe.right) / width.toFloat()
        val top = safe.top / height.toFloat()
        val bottom = (height - safe.bottom) / height.toFloat()
        val sized = elements.map { item ->
            if (!isGamepad(item)) return@map item
            // The lower bound is capped at the maximum so that coerceIn never gets a minimum above
            // its maximum, even in a tiny safe area.
            val targetW = (item.width * scale).coerceIn(0.001f.coerceAtMost(maxW), maxW)
            val targetH = (item.height * scale).coerceIn(0.001f.coerceAtMost(maxH), maxH)
            item.copy(
                x = (item.x + item.width / 2f - targetW / 2f).coerceIn(left, (right - targetW).coerceAtLeast(left)),
                y = (item.y + item.height / 2f - targetH / 2f).coerceIn(top, (bottom - targetH).coerceAtLeast(top)),
                width = targetW,
                height = targetH,
            )
        }.toMutableList()
        if (scale > 1f) {
            // Places two controls side by side around their common centre, shrinking them if they don't fit.
            fun spacePair(first: InputControl, second: InputControl) {
                // Only the first gamepad element with each control is paired; if either is
                // missing, nothing moves.
                val firstIndex = sized.indexOfFirst { isGamepad(it) && it.control == first }
                val secondIndex = sized.indexOfFirst { isGamepad(it) && it.control == second }
                if (firstIndex < 0 || secondIndex < 0) return
                var firstItem = sized[firstIndex]
                var secondItem = sized[secondIndex]
                val available = (right - left).coerceAtLeast(.001f)
                // The gap is 4 pixels in fractions (0.004 at a width of 1000), but never more than
                // a quarter of the available width.
                val gap = (4f / width).coerceAtMost(available / 4f)
                if (firstItem.width + secondItem.width + gap > available) {
                    // Only widths shrink here; heights stay. For example, an available width of
                    // 0.92, a gap of 0.004 and two widths of 0.5 give a factor of 0.916.
                    val factor = ((available - gap).coerceAtLeast(0f) / (firstItem.width + secondItem.width)).coerceAtMost(1f)
                    firstItem = firstItem.copy(width = firstItem.width * factor)
                    secondItem = secondItem.copy(width = secondItem.width * factor)
                }
                val pair = firstItem.width + gap + secondItem.width
                val desiredCenter = (firstItem.x + firstItem.width / 2f + secondItem.x + secondItem.width / 2f) / 2f
                // The pair keeps its shared centre where possible, clamped so that the whole pair
                // lies between the safe edges.
                val start = (desiredCenter - pair / 2f).coerceIn(left, (right - pair).coerceAtLeast(left))
                sized[firstIndex] = firstItem.copy(x = start)
                sized[secondIndex] = secondItem.copy(x = start + firstItem.width + gap)
            }
            // The first control of each pair ends up on the left: LT before LB and RB before RT.
            spacePair(InputControl.LT, InputControl.LB)
            spacePair(InputControl.RB, InputControl.RT)
        }
        if (scale <= 1f || ControllerPrefs.layout(context, width, height).isNotEmpty()) return sized
        // Push overlapping gamepad controls apart along the axis with the smaller relative overlap.
        repeat(sized.size) {
            for (i in sized.indices) {
                for (j in i + 1 until sized.size) {
                    if (!isGamepad(sized[i]) || !isGamepad(sized[j])) continue
                    val a = sized[i]
                    val b = sized[j]
                    val overlapX = minOf(a.x + a.width, b.x + b.width) - maxOf(a.x, b.x)
                    val overlapY = minOf(a.y + a.height, b.y + b.height) - maxOf(a.y, b.y)
                    if (overlapX <= 0f || overlapY <= 0f) continue
                    val ax = a.x + a.width / 2f
                    val bx = b.x + b.width / 2f
                    val ay = a.y + a.height / 2f
                    val by = b.y + b.height / 2f
                    // Separates along the axis where the overlap is smaller relative to the
                    // smaller element. For example, an overlap of 0.02 on widths of at least 0.1
                    // (0.2) against 0.05 on heights of at least 0.1 (0.5) moves the elements
                    // sideways.
                    if (overlapX / kotlin.math.min(a.width, b.width) <= overlapY / kotlin.math.min(a.height, b.height)) {
                        val gap = (2f / width)
                        val available = (right - left).coerceAtLeast(.001f)
                        val sourceFirst = ax <= bx
                        // Both elements shrink uniformly, in width and height, only when together
                        // they are wider than the safe width minus the gap.
                        val fit = ((available - gap).coerceAtLeast(0f) / (a.width + b.width)).coerceIn(0f, 1f)
                        val nextAw = a.width * fit
                        val nextAh = a.height * fit
                        val nextBw = b.width * fit
                        val nextBh = b.height * fit
                        val pair = nextAw + gap + nextBw
                        // Centres the resized pair on the midpoint of the two old centres, clamped
                        // so that the pair stays between left and right.
                        val start = ((ax + bx) / 2f).coerceIn(left + pair / 2f, (right - pair / 2f).coerceAtLeast(left + pair / 2f)) - pair / 2f
                        // The element whose centre was further left goes first; each element stays
                        // vertically centred on its old centre.
                        sized[i] = if (sourceFirst) a.copy(x = start, y = ay - nextAh / 2f, width = nextAw, height = nextAh)
                        else a.copy(x = start + nextBw + gap, y = ay - nextAh / 2f, width = nextAw, height = nextAh)
                        sized[j] = if (sourceFirst) b.copy(x = start + nextAw + gap, y = by - nextBh / 2f, width = nextBw, height = nextBh)
                        else b.copy(x = start, y = by - nextBh / 2f, width = nextBw, height = nextBh)
                    } else {
                        // Mirrors the sideways case vertically, with a 2-pixel gap measured
                        // against the height.
                        val gap = (2f / height)
                        val available = (bottom - top).coerceAtLeast(.001f)
                        val sourceFirst = ay <= by
                        val fit = ((available - gap).coerceAtLeast(0f) / (a.height + b.height)).coerceIn(0f, 1f)
                        val nextAw = a.width * fit
                        val nextAh = a.height * fit
                        val nextBw = b.width * fit
                        val nextBh = b.height * fit
                        val pair = nextAh + gap + nextBh
                        val start = ((ay + by) / 2f).coerceIn(top + pair / 2f, (bottom - pair / 2f).coerceAtLeast(top + pair / 2f)) - pair / 2f
                        sized[i] = if (sourceFirst) a.copy(x = ax - nextAw / 2f, y = start, width = nextAw, height = nextAh)
                        else a.copy(x = ax - nextAw / 2f, y = start + nextBh + gap, width = nextAw, height = nextAh)
                        sized[j] = if (sourceFirst) b.copy(x = bx - nextBw / 2f, y = start + nextAh + gap, width = nextBw, height = nextBh)
                        else b.copy(x = bx - nextBw / 2f, y = start, width = nextBw, height = nextBh)
                    }
                }
            }
        }
        return sized
    }

    /**
     * Portrait means taller than wide, so a square screen uses the landscape frame.
     */
    fun oriented(layout: SavedInputLayout, width: Int, height: Int): SavedInputLayout =
        oriented(layout, height > width)

    private fun oriented(layout: SavedInputLayout, portrait: Boolean): SavedInputLayout {
        // Swaps in the rotated frame only if one exists, the current aspect is positive, the
        // layout's orientation is the opposite of the requested one, and the rotated aspect
        // matches the request. For example, an aspect of 1.78 with a rotated aspect of 0.56 is
        // swapped when portrait is requested.
        if (
            layout.rotated.isEmpty() ||
            layout.aspect <= 0f || (layout.aspect < 1f) == portrait ||
            (layout.rotatedAspect < 1f) != portrait
        ) return layout
        val targets = layout.rotated.associateBy { it.id }
        // Elements with a rotated frame take its position and size, and optional controls found
        // only in the rotated frame are appended. The result carries no second frame.
        return layout.copy(
            elements = layout.elements.map { targets[it.id]?.let { frame -> it.copy(x = frame.x, y = frame.y, width = frame.width, height = frame.height) } ?: it } +
                layout.rotated.filter { optional(it) && layout.elements.none { item -> item.id == it.id } },
            aspect = layout.rotatedAspect,
            scale = layout.rotatedScale,
            rotated = emptyList(),
            rotatedAspect = 0f,
            rotatedScale = 1f,
        )
    }

    fun withFrame(
        context: Context, saved: SavedInputLayout, elements: List<InputSurfaceElement>,
        aspect: Float, scale: Float = saved.scale,
    ): SavedInputLayout {
        // The generated-size check uses the primary display's pixels, not the caller's view size.
        val metrics = InputLibraries.primaryDisplay(context).second
        val generated = generatedSize(context, saved, metrics.widthPixels, metrics.heightPixels)
        val portrait = saved.aspect > 0f && saved.aspect < 1f
        // Handles three cases: a landscape or unset aspect, and a portrait layout that matched no
        // generated gamepad. In these cases the edited elements become the main frame. The old
        // main elements move into rotated only when a portrait layout is edited at a landscape
        // aspect; otherwise the existing rotated frame stays. An empty rotated frame is stored
        // with an aspect of 0 and a scale of 1.
        return if (aspect <= 0f || aspect >= 1f || (portrait && generated == null)) {
            val (base, baseAspect, baseScale) =
                if (aspect >= 1f && portrait && generated == null) Triple(saved.elements, saved.aspect, saved.scale)
                else Triple(saved.rotated, saved.rotatedAspect, saved.rotatedScale)
            saved.copy(
                elements = elements,
                aspect = aspect,
                scale = scale,
                rotated = base,
                rotatedAspect = if (base.isEmpty()) 0f else baseAspect,
                rotatedScale = if (base.isEmpty()) 1f else baseScale,
            )
        } else {
            // Handles a portrait edit of a landscape layout, or of a portrait layout with a
            // generated match. The edit is stored as the rotated frame, and the main frame gets
            // this alternative aspect. For example, a saved aspect of 0 edited at 0.5 gives 2.
            val alternative = if (portrait) 1f / saved.aspect else saved.aspect.takeIf { it > 0f } ?: 1f / aspect
            val targets = elements.associateBy { it.id }

            // Main elements take their properties from the edit but keep their saved frames, and
            // elements missing from the edit are dropped. New non-optional elements are fitted
            // from the edited aspect into a virtual screen 1000 pixels high with no insets; for
            // example, an alternative of 1.78 gives 1780 × 1000.
            saved.copy(
                elements = saved.elements.mapNotNull { item ->
                    targets[item.id]?.let { target ->
                        target.copy(x = item.x, y = item.y, width = item.width, height = item.height)
                    }
                } +
                    fit(
                        elements.filter { !optional(it) && saved.elements.none { item -> item.id == it.id } },
                        aspect, 1f, (1000f * alternative).roundToInt().coerceAtLeast(1), 1000, Rect(),
                    ),
                aspect = alternative,
                rotated = elements,
                rotatedAspect = aspect,
                rotatedScale = scale,
            )
        }
    }

    /**
     * Both flags are null unless the session is in "steam" mode with deckPad set. The placers read
     * a null flag as false, except FloatingSteamOverlay, which receives it as is.
     */
    fun optionalControls(context: Context): Pair<Boolean?, Boolean?> =
        (SessionState.mode == "steam" && SessionState.deckPad).let { deck ->
            SessionPrefs.oscRearButtons(context).takeIf { deck } to
                SessionPrefs.oscTrackpads(context).takeIf { deck }
        }

    fun editorElements(
        context: Context, layout: SavedInputLayout, width: Int, height: Int,
        edited: Boolean = false, safe: Rect = Rect(),
    ): List<InputSurfaceElement> {
        // Applies the session's rear-button and trackpad flags to the editor preview.
        val (rear, pads) = optionalControls(context)
        return elements(
            context,
            if (edited && width > 0 && height > 0) layout.copy(aspect = width.toFloat() / height) else layout,
            width, height, safe,
            rearButtons = rear, trackpads = pads,
        )
    }

    /**
     * Keeps the layout's order and replaces each element with its displayed version. Displayed
     * elements that the layout lacks are kept only if optional.
     */
    fun editorFrame(layout: SavedInputLayout, displayed: List<InputSurfaceElement>): List<InputSurfaceElement> {
        val edited = displayed.associateBy { it.id }
        return layout.elements.map { edited[it.id] ?: it } +
            displayed.filter { optional(it) && layout.elements.none { item -> item.id == it.id } }
    }

    fun safeInsets(insets: WindowInsets?, docked: Boolean): Rect {
        // Cutout insets are read only on API 28 and above; null insets or older systems give an
        // empty Rect. A docked view ignores the top inset.
        val cutout = insets?.takeIf { Build.VERSION.SDK_INT >= Build.VERSION_CODES.P }?.displayCutout
        return Rect(cutout?.safeInsetLeft ?: 0, if (docked) 0 else cutout?.safeInsetTop ?: 0, cutout?.safeInsetRight ?: 0, cutout?.safeInsetBottom ?: 0)
    }

    /**
     * Converts fractions of a reference size into fractions of the actual screen using one uniform
     * scale. For example, a reference of 1.78 × 1 on a 1000 × 1000 screen gives a scale of 561.8,
     * so an element width of 0.1 becomes 100 pixels.
     */
    fun fit(
        elements: List<InputSurfaceElement>,
        referenceWidth: Float, referenceHeight: Float, width: Int, height: Int, safe: Rect,
    ): List<InputSurfaceElement> {
        val scale = minOf(width / referenceWidth, height / referenceHeight)
        return elements.map { element ->
            val pixelWidth = element.width * referenceWidth * scale
            val pixelHeight = element.height * referenceHeight * scale
            // Each element is clamped into the safe area, and one too large for it is pinned to
            // the top-left safe edge.
            element.copy(
                x = anchor(element.x, element.width, referenceWidth, width.toFloat(), scale)
                    .coerceIn(safe.left.toFloat(), maxOf(safe.left.toFloat(), width - safe.right - pixelWidth)) / width,
                y = anchor(element.y, element.height, referenceHeight, height.toFloat(), scale)
                    .coerceIn(safe.top.toFloat(), maxOf(safe.top.toFloat(), height - safe.bottom - pixelHeight)) / height,
                width = pixelWidth / width,
                height = pixelHeight / height,
            ).bounded()
        }
    }

    private fun cluster(elements: List<InputSurfaceElement>, aspect: Float, width: Int, height: Int, safe: Rect): List<InputSurfaceElement> {
        if (elements.isEmpty()) return elements
        // x values are multiplied by aspect so that both axes use the same unit as height before
        // the group's bounding box is measured.
        val left = elements.minOf { it.x } * aspect
        val top = elements.minOf { it.y }
        val groupWidth = (elements.maxOf { it.x + it.width } * aspect - left).coerceAtLeast(.0001f)
        val groupHeight = (elements.maxOf { it.y + it.height } - top).coerceAtLeast(.0001f)
        val availableW = (width - safe.left - safe.right).toFloat().coerceAtLeast(1f)
        val availableH = (height - safe.top - safe.bottom).toFloat().coerceAtLeast(1f)
        // Fits the group's bounding box into the safe area. The scale is also capped so that the
        // full layout width (aspect × scale) never exceeds the available width.
        val scale = minOf(availableW / aspect, minOf(availableW / groupWidth, availableH / groupHeight))
        // These offsets centre the scaled group in the safe area on both axes.
        val offsetX = safe.left + (availableW - groupWidth * scale) / 2f - left * scale
        val offsetY = safe.top + (availableH - groupHeight * scale) / 2f - top * scale
        return elements.map { element ->
            val x = element.x * aspect * scale + offsetX
            val y = element.y * scale + offsetY
            element.copy(
                x = x / width,
                y = y / height,
                width = element.width * aspect * scale / width,
                height = element.height * scale / height,
            )
        }
    }

    /**
     * Only default-id trackpads and rear controls count as optional; a renamed copy does not.
     */
    private fun optional(e: InputSurfaceElement): Boolean =
        e.id == "legacy:${e.control.id}" && (e.control.isTrackpad || e.control in REAR)

    private fun isGamepad(e: InputSurfaceElement): Boolean =
        e.id.startsWith("legacy:") || e.id == KEYBOARD_ID

    /**
     * Returns the matched reference size in whole pixels, or null when no generated layout
     * matched.
     */
    fun generatedSize(context: Context, layout: SavedInputLayout, width: Int, height: Int): Pair<Int, Int>? {
        val (size, adapt) = reference(context, layout, width, height)
        if (!adapt) return null
        return size.first.toInt() to size.second.toInt()
    }

    // Finds the screen size the stored gamepad was generated for; the flag tells whether one matched.
    private fun reference(context: Context, layout: SavedInputLayout, width: Int, height: Int): Pair<Pair<Float, Float>, Boolean> {
        // Candidate screen sizes come from the primary display and the layout itself.
        val (displayContext, metrics) = InputLibraries.primaryDisplay(context)
        val longer = maxOf(metrics.widthPixels, metrics.heightPixels).coerceAtLeast(1)
        val shorter = minOf(metrics.widthPixels, metrics.heightPixels).coerceAtLeast(1)
        val gamepad = layout.elements.filter { isGamepad(it) }
        if (gamepad.any { it.id.startsWith("legacy:") }) {
            // An id such as "migrated.layout.1920x1080" yields 1920 to 1080. Malformed or
            // non-positive parts discard the candidate.
            val fromId = layout.id.removePrefix("migrated.layout.").takeIf { it != layout.id }
                ?.split('x')?.mapNotNull { it.toIntOrNull() }?.takeIf { it.size == 2 && it.all { value -> value > 0 } }
                ?.let { it[0] to it[1] }
            // An overlay layout with a positive aspect adds a candidate at the current height; for
            // example, aspect 2 at a height of 1000 gives 2000 × 1000.
            val catalogued = layout.aspect.takeIf { layout.overlay && it > 0f }
                ?.let { (it * height).roundToInt().coerceAtLeast(1) to height }
            // Tries the candidates in this order with duplicates removed, each against default and
            // size-override generations; the first match wins.
            listOfNotNull(fromId, width to height, catalogued, longer to shorter, shorter to longer).distinct().forEach { (w, h) ->
                val default = LegacyGamepadLayout(displayContext, w, h, scale = layout.scale)
                val saved = LegacyGamepadLayout(displayContext, w, h, scale = layout.scale, sizeOverride = ControllerPrefs.read(context).size)
                if (
                    matches(gamepad, default.elements()) || matches(gamepad, default.elements(true)) ||
                    matches(gamepad, saved.elements()) || matches(gamepad, saved.elements(true))
                ) return (w.toFloat() to h.toFloat()) to true
            }
        }
        // Without a match, the reference becomes the aspect by 1, falling back to the display's
        // long-to-short ratio.
        return ((layout.aspect.takeIf { it > 0f } ?: longer.toFloat() / shorter) to 1f) to false
    }

    /**
     * Every stored element needs a generated element with the same id within TOLERANCE on all four
     * values. Extra generated elements are ignored, and an empty stored list matches.
     */
    private fun matches(stored: List<InputSurfaceElement>, generated: List<InputSurfaceElement>): Boolean {
        val outlines = generated.associateBy { it.id }
        return stored.all { element ->
            val outline = outlines[element.id] ?: return@all false
            abs(element.x - outline.x) <= TOLERANCE && abs(element.y - outline.y) <= TOLERANCE &&
                abs(element.width - outline.width) <= TOLERANCE && abs(element.height - outline.height) <= TOLERANCE
        }
    }

    // Keeps an element pinned to the nearest third of the axis when the reference size changes.
    private fun anchor(start: Float, size: Float, reference: Float, actual: Float, scale: Float): Float {
        // Left-third elements keep their left offset scaled, right-third elements keep their right
        // margin from the real edge, and middle ones keep their centre proportional. For example,
        // a start of 0.8 and a size of 0.1 with a reference of 1.78 and a scale of 561.8 on 1000
        // pixels give x = 1000 − 100 − 100 = 800.
        val center = start + size / 2f
        val currentPixels = size * reference * scale
        return when {
            center < 1f / 3f -> start * reference * scale
            center > 2f / 3f -> actual - (1f - start - size) * reference * scale - currentPixels
            else -> center * actual - currentPixels / 2f
        }
    }
}
