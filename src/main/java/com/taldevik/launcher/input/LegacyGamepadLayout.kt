package com.taldevik.launcher.input

import android.content.Context
import android.graphics.Rect
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign
import kotlin.math.sin
import kotlin.math.sqrt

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

/**
 * Places the legacy gamepad controls for a screen and converts them into input surface elements.
 */
class LegacyGamepadLayout(
    private val context: Context,
    private val width: Int,
    private val height: Int,
    private val safe: Rect = Rect(),
    private val scale: Float = 1f,
    private val sizeOverride: Int? = null,
) {
	private val resources get() = context.resources
	private val settings = ControllerPrefs.read(context)
	private var fit = 1f

	private class Control(
		val id: String,
		val group: String,
		val stick: Int,
		val radiusDp: Float,
		val offsetXDp: Float = 0f,
		val offsetYDp: Float = 0f,
	) {
		var cx = 0f
		var cy = 0f
		var radius = 0f
		/**
		 * Shoulder pills at a 24dp radius are 34.8dp half-wide and 19.2dp half-high before
		 * scaling.
		 */
		val halfW get() = if (id in shoulderIds) radius * SHOULDER_WIDTH else radius
		val halfH get() = if (id in shoulderIds) radius * SHOULDER_HEIGHT else radius
	}

	// Stick index is 0 for the left stick, 1 for the right stick and -1 for buttons.
	private val controls = listOf(
		Control("up", "dpad", -1, 30f, 0f, -50f),
		Control("right", "dpad", -1, 30f, 50f, 0f),
		Control("down", "dpad", -1, 30f, 0f, 50f),
		Control("left", "dpad", -1, 30f, -50f, 0f),
		Control("ls", "ls", 0, 48f),
		Control("rs", "rs", 1, 48f),
		Control("a", "face", -1, 30f, 0f, 50f),
		Control("b", "face", -1, 30f, 50f, 0f),
		Control("x", "face", -1, 30f, -50f, 0f),
		Control("y", "face", -1, 30f, 0f, -50f),
		Control("lb", "lb", -1, 24f),
		Control("rb", "rb", -1, 24f),
		Control("lt", "lt", -1, 24f),
		Control("rt", "rt", -1, 24f),
		Control("select", "select", -1, 20f),
		Control("start", "start", -1, 20f),
		Control("guide", "guide", -1, 22f),
		Control("qam", "qam", -1, 22f),
	)
	private val groups = controls.map { it.group }.distinct()

	private fun dp(value: Float) = value * resources.displayMetrics.density

	/**
	 * sizeOverride, when set, replaces the stored size percentage. For example, at density 2.75,
	 * size 100 and fit 0.8, 30dp gives 66px.
	 */
	private fun scaled(value: Float) = dp(value) * (sizeOverride ?: settings.size) / 100f * scale * fit

	/**
	 * Shrinks the layout on screens physically shorter than the full-size height, but never below
	 * the scale at which a 60dp button is still MIN_FACE_MM wide, and never above 1.
	 */
	private fun fitScale(): Float {
		val metrics = resources.displayMetrics
		// This is a ratio, not millimetres. For example, 68mm of usable height gives 0.8.
		val heightMm = (height - safe.top - safe.bottom) / pxPerMm(metrics.ydpi) / FULL_SIZE_HEIGHT_MM
		// This is capped at 1 so coerceIn below never gets min > max, which would throw. For
		// example, if 60dp measures 19mm, minScale is 0.5.
		val minScale = (MIN_FACE_MM / (dp(60f) / pxPerMm(metrics.xdpi))).coerceAtMost(1f)
		return heightMm.coerceIn(minScale, 1f)
	}

	/** Pixels per millimetre, falling back to the nominal density when the reported dpi looks implausible. */
	private fun pxPerMm(dpi: Float): Float {
		val nominal = resources.displayMetrics.densityDpi.toFloat()
		// With densityDpi 440, a reported dpi is used only if it is strictly between 264 and 704.
		// Otherwise 440 is used.
		val trusted = if (dpi > nominal * 0.6f && dpi < nominal * 1.6f) dpi else nominal
		return trusted / 25.4f
	}

	/** Places every group for a `w` × `h` screen inside the safe area. */
	private fun placeAuto(w: Float, h: Float) {
		val metrics = resources.displayMetrics
		val xPxPerMm = pxPerMm(metrics.xdpi)
		val yPxPerMm = pxPerMm(metrics.ydpi)
		val innerW = w - safe.left - safe.right
		val innerH = h - safe.top - safe.bottom
		// Side inset and bottom offset follow the screen size within fixed millimetre bounds.
		val sideInset = (innerW * 0.17f / xPxPerMm).coerceIn(24f, 40f) * xPxPerMm
		// For example, 1000px of usable height at 17.32 px/mm is 57.7mm. 28.5% of that is 16.4mm,
		// which is raised to 22mm, or about 381px.
		val bottomOffset = (innerH * 0.285f / yPxPerMm).coerceIn(22f, 45f) * yPxPerMm
		val gap = dp(12f) // constant gap between the button groups
		val clearBottom = yPxPerMm * BOTTOM_MARGIN_MM // clearance below the bottom row
		// Room the dropped groups need below the stick/face line.
		val quirkBottom = max(
			drop("dpad", "ls", gap),
			drop("rs", "face", gap),
		)
		// The smaller y wins, so the stick/face line sits high enough that the dropped D-pad and
		// right stick still clear the bottom margin.
		val buttonBottom = min(h - safe.bottom - bottomOffset, h - safe.bottom - clearBottom - quirkBottom)
		put("ls", safe.left + sideInset, buttonBottom)
		put("face", w - safe.right - sideInset, buttonBottom)
		// D-pad below and inboard of LS, right stick below and inboard of the face buttons.
		besideBelow("dpad", "ls", 1f, gap, clearBottom)
		besideBelow("rs", "face", -1f, gap, clearBottom)
		// Shoulders sit above the stick and face columns; on short screens they move up to the top edge.
		val phoneHeight = innerH / yPxPerMm < PHONE_MAX_HEIGHT_MM
		val shoulderY = if (phoneHeight) {
			safe.top + clearBottom + halfH("lb")
		} else {
			min(
				centre("ls").second - extent("ls"),
				centre("face").second - extent("face"),
			) - gap - halfH("lb")
		}
		shoulders("ls", "lb", "lt", 1f, gap, shoulderY)
		shoulders("face", "rb", "rt", -1f, gap, shoulderY)
		// Guide/QAM straddle the centre on the bottom line.
		val guideY = h - safe.bottom - clearBottom - extent("guide")
		// Each button sits extent plus half a gap from the middle, so exactly one gap separates
		// Guide and QAM.
		val seamOffset = extent("guide") + gap / 2
		put("guide", w / 2 - seamOffset, guideY)
		put("qam", w / 2 + seamOffset, guideY)
		// View/Menu sit inboard of the d-pad and right stick; on short screens they join the shoulder row.
		val selectX = max(
			centre("dpad").first + extent("dpad"),
			w - centre("rs").first + extent("rs"),
		) + gap + extent("select")
		// Select uses whichever inboard edge reaches further, and Start mirrors it, so the pair
		// stays symmetric.
		put("select", selectX, buttonBottom)
		put("start", w - selectX, buttonBottom)
		if (phoneHeight) {
			val selectXPhone = max(
				centre("lb").first + extent("lb"),
				w - centre("rb").first + extent("rb"),
			) + gap * 2.5f + extent("select")
			put("select", selectXPhone, shoulderY)
			put("start", w - selectXPhone, shoulderY)
		}
		// Whether the group comes closer than `space` to any other group except `except`.
		fun crowded(group: String, clearance: Float, space: Float = clearance / 2, except: String? = null): Boolean {
			// The default space is half the clearance. The Guide/QAM checks pass the full gap and
			// exclude each other, because the pair are placed exactly one gap apart.
			val (x, y) = centre(group)
			return groups.any { other ->
				if (other == group || other == except) return@any false
				val (otherX, otherY) = centre(other)
				val dx = x - otherX
				val dy = y - otherY
				sqrt(dx * dx + dy * dy) < extent(group) + extent(other) + space
			}
		}
		// Crowded View/Menu stack above the d-pad and the right stick instead.
		if (crowded("select", gap) || crowded("start", gap)) {
			// Start mirrors Select across the vertical centre line. It moves above the right stick
			// only if it is still crowded after that.
			above("select", "dpad", gap)
			put("start", w - centre("select").first, centre("select").second)
			if (crowded("start", gap)) above("start", "rs", gap)
		}
		// Crowded Guide/QAM move to the View/Menu row, and to the top edge if still crowded.
		if (crowded("guide", gap, gap, except = "qam") || crowded("qam", gap, gap, except = "guide")) {
			// The whole pair moves together so the one-gap seam is kept.
			val rowY = centre("select").second
			put("guide", w / 2 - seamOffset, rowY)
			put("qam", w / 2 + seamOffset, rowY)
			if (crowded("guide", gap, gap, except = "qam") || crowded("qam", gap, gap, except = "guide")) {
				val orbY = safe.top + dp(8f) + extent("guide")
				put("guide", w / 2 - seamOffset, orbY)
				put("qam", w / 2 + seamOffset, orbY)
			}
		}
	}

	/** Room below the anchor's centre taken by a group placed with [besideBelow]. */
	private fun drop(group: String, anchor: String, gap: Float): Float =
		(extent(anchor) + extent(group) + gap) * sin(Math.toRadians(DROP_DEGREES)).toFloat() + extent(group)

	/** Places a group beside and below `anchor` (`inward` gives the side), capped so it stays
	 * above the bottom margin. */
	private fun besideBelow(group: String, anchor: String, inward: Float, gap: Float, clearBottom: Float) {
		val (anchorX, anchorY) = centre(anchor)
		val separation = extent(anchor) + extent(group) + gap
		// The vertical drop is capped so the group's bottom stays above the margin. If the cap
		// goes negative, the group rises above the anchor.
		val inset = min(
			separation * sin(Math.toRadians(DROP_DEGREES)).toFloat(),
			height - safe.bottom - clearBottom - extent(group) - anchorY,
		)
		// x keeps the centre-to-centre distance equal to separation. max(0f) keeps sqrt from
		// returning NaN when |inset| exceeds separation.
		put(
			group,
			anchorX + inward * sqrt(max(0f, separation * separation - inset * inset)),
			anchorY + inset,
		)
	}

	/** Bumper inboard of the anchor's column and trigger outboard, both at `y`. */
	private fun shoulders(anchor: String, bumper: String, trigger: String, inward: Float, gap: Float, y: Float) {
		val x = centre(anchor).first
		// The bumper and trigger sit on opposite sides of the anchor's column, so one gap
		// separates their edges.
		val step = inward * (extent(bumper) + gap / 2)
		put(bumper, x + step, y)
		put(trigger, x - step, y)
	}

	private fun above(group: String, anchor: String, gap: Float) {
		val (anchorX, anchorY) = centre(anchor)
		put(group, anchorX, anchorY - extent(anchor) - gap - extent(group))
	}

	private fun centre(group: String): Pair<Float, Float> {
		val control = members(group).first()
		// Every member of a group stores its group centre plus its own scaled offset (see put), so
		// undoing the first member's offset recovers the centre. This throws if the group has no
		// members.
		return (control.cx - scaled(control.offsetXDp)) to (control.cy - scaled(control.offsetYDp))
	}

	/** Largest reach of the group's members from its centre. */
	private fun extent(group: String): Float = members(group).maxOf { control ->
		val x = scaled(control.offsetXDp)
		val y = scaled(control.offsetYDp)
		sqrt(x * x + y * y) + control.halfW
	}

	/** Largest vertical reach of the group's members from its centre. */
	private fun halfH(group: String): Float =
		members(group).maxOf { abs(scaled(it.offsetYDp)) + it.halfH }

	private fun members(group: String) = controls.filter { it.group == group }

	private fun put(group: String, x: Float, y: Float) {
		members(group).forEach {
			it.cx = x + scaled(it.offsetXDp)
			it.cy = y + scaled(it.offsetYDp)
		}
	}

	/** Shifts the whole group back inside the safe area, keeping a 4dp margin. */
	private fun clamp(group: String) {
		val members = members(group)
		val margin = dp(4f)
		val left = members.minOf { it.cx - it.halfW } - safe.left - margin
		val right = members.maxOf { it.cx + it.halfW } - (width - safe.right - margin)
		val top = members.minOf { it.cy - it.halfH } - safe.top - margin
		val bottom = members.maxOf { it.cy + it.halfH } - (height - safe.bottom - margin)
		// If a group is wider than the safe area, the left edge wins. For height, the top edge
		// wins.
		val dx = when {
			left < 0f -> -left
			right > 0f -> -right
			else -> 0f
		}
		val dy = when {
			top < 0f -> -top
			bottom > 0f -> -bottom
			else -> 0f
		}
		if (dx != 0f || dy != 0f) members.forEach {
			it.cx += dx
			it.cy += dy
		}
	}

	fun elements(previousStickGeometry: Boolean = false): List<InputSurfaceElement> {
		// The order matters here. fit must be set before the radii are computed and before
		// placement, because scaled() multiplies by fit. fitScale() uses only dp(), so it does not
		// depend on the previous fit.
		fit = fitScale()
		controls.forEach { it.radius = scaled(it.radiusDp) }
		placeAuto(width.toFloat(), height.toFloat())
		// Stored positions are keyed by group and given as fractions of the screen. Unknown groups
		// and non-finite values are ignored. Valid ones replace the automatic placement.
		ControllerPrefs.layout(context, width, height).forEach { (id, position) ->
			if (id in groups && position.first.isFinite() && position.second.isFinite()) {
				put(id, position.first * width, position.second * height)
			}
		}
		// Clamping runs after the stored positions, so saved positions that fall off-screen are
		// pulled back in.
		groups.forEach(::clamp)
		val elements = controls
			.filter {
				// Controls mapped to "off" are omitted. Guide and QAM also depend on their own
				// settings.
				settings.mapping[it.id] != "off" &&
					(it.id != "guide" || settings.steamButton) &&
					(it.id != "qam" || settings.qamButton)
			}
			.map { control ->
				val element = InputSurfaceElement(
					control = requireNotNull(InputControl.fromId(control.id)),
					x = (control.cx - control.halfW) / width,
					y = (control.cy - control.halfH) / height,
					width = control.halfW * 2f / width,
					height = control.halfH * 2f / height,
					hideWhenIdle = settings.adaptiveSticks,
					adaptiveCapture = if (control.stick >= 0) settings.adaptiveSticks else null,
					buttonShape = when (control.id) {
						in shoulderIds -> InputButtonShape.PILL
						else -> InputButtonShape.CIRCLE
					},
				)
				val base = if (previousStickGeometry) widenStickPreviously(element) else widenStick(element)
				base.bounded()
			}
			.toMutableList()
		// The keyboard is appended after the controls, so it always comes last.
		if (settings.keyboardButton) {
			elements.add(keyboard())
		}
		return elements
	}

	fun regenerate(stored: List<InputSurfaceElement>): List<InputSurfaceElement> =
		withGeometry(stored, elements())

	/** Moves stored elements from the geometry generated by [from] to this layout's geometry. */
	fun rescale(stored: List<InputSurfaceElement>, from: LegacyGamepadLayout): List<InputSurfaceElement> =
		rescaleBetween(stored, from.elements(), elements())

	/** Guide, QAM and keyboard buttons only, as circles along the bottom edge. */
	fun buttonsOnly(stored: List<InputSurfaceElement>): List<InputSurfaceElement> {
		val inset = dp(BUTTONS_ONLY_INSET_DP)
		val bottom = height - safe.bottom - inset
		val radius = dp(BUTTONS_ONLY_RADIUS_DP)
		// A stored legacy element is preferred, then any stored button for the control. A fresh
		// zero-size element is created only when the setting is on, so stored buttons survive even
		// when the setting is off.
		fun pick(control: InputControl, enabled: Boolean): InputSurfaceElement? =
			stored.firstOrNull { it.id == "legacy:${control.id}" }
				?: stored.firstOrNull { it.control == control && it.kind == InputElementKind.BUTTON }
				?: InputSurfaceElement(control, 0f, 0f, 0f, 0f, buttonShape = InputButtonShape.CIRCLE).takeIf { enabled }
		return listOfNotNull(
			pick(InputControl.GUIDE, settings.steamButton)?.let {
				circle(it, safe.left + inset, bottom, radius)
			},
			pick(InputControl.QAM, settings.qamButton)?.let {
				circle(it, width - safe.right - inset, bottom, radius)
			},
			stored.firstOrNull { it.id == KEYBOARD_ID }?.let {
				circle(it, width / 2f, bottom, dp(KEYBOARD_RADIUS_DP))
			},
		)
	}

	fun dock(
		stored: List<InputSurfaceElement>,
		portrait: Boolean,
		grips: Boolean,
		// Controls docked into the left and right main slots.
		left: InputControl = InputControl.LS,
		right: InputControl = InputControl.RS,
	): List<InputSurfaceElement> {
		val slots = GamepadGeometry.layout(width, height, resources.displayMetrics.density, portrait)
		val elements = mutableListOf<InputSurfaceElement>()
		fun dockBox(control: InputControl, slot: GamepadGeometry.Slot, shape: InputButtonShape) {
			// A slot the geometry does not provide is skipped with no element.
			val box = slots[slot] ?: return
			elements.add(
				InputSurfaceElement(
					control = control,
					x = box.left / width,
					y = box.top / height,
					width = box.width / width,
					height = box.height / height,
					hideWhenIdle = false,
					buttonShape = shape,
				).bounded(),
			)
		}
		fun dockCross(controls: List<InputControl>, slot: GamepadGeometry.Slot) {
			val box = slots[slot] ?: return
			val span = min(box.width, box.height)
			val spread = span * CROSS_SPREAD
			val radius = span * CROSS_RADIUS
			// zip pairs the arms with the controls in order: up, right, down, left. This matches
			// DPAD_ORDER and FACE_ORDER, and extra entries on either side are dropped.
			listOf(0f to -1f, 1f to 0f, 0f to 1f, -1f to 0f).zip(controls).forEach { (arm, control) ->
				elements.add(
					circle(
						InputSurfaceElement(control, 0f, 0f, 0f, 0f, buttonShape = InputButtonShape.CIRCLE),
						box.cx + arm.first * spread,
						box.cy + arm.second * spread,
						radius,
					),
				)
			}
		}
		dockBox(left, GamepadGeometry.Slot.LEFT_MAIN, InputButtonShape.CIRCLE)
		dockCross(DPAD_ORDER, GamepadGeometry.Slot.LEFT_SECOND)
		dockBox(right, GamepadGeometry.Slot.RIGHT_MAIN, InputButtonShape.CIRCLE)
		dockCross(FACE_ORDER, GamepadGeometry.Slot.RIGHT_SECOND)
		dockBox(InputControl.LT, GamepadGeometry.Slot.LEFT_OUTER_SHOULDER, InputButtonShape.PILL)
		dockBox(InputControl.LB, GamepadGeometry.Slot.LEFT_INNER_SHOULDER, InputButtonShape.PILL)
		dockBox(InputControl.RB, GamepadGeometry.Slot.RIGHT_INNER_SHOULDER, InputButtonShape.PILL)
		dockBox(InputControl.RT, GamepadGeometry.Slot.RIGHT_OUTER_SHOULDER, InputButtonShape.PILL)
		dockBox(InputControl.SELECT, GamepadGeometry.Slot.VIEW, InputButtonShape.PILL)
		dockBox(InputControl.START, GamepadGeometry.Slot.MENU, InputButtonShape.PILL)
		if (grips) {
			listOf(
				InputControl.L4 to GamepadGeometry.Slot.L4,
				InputControl.L5 to GamepadGeometry.Slot.L5,
				InputControl.R5 to GamepadGeometry.Slot.R5,
				InputControl.R4 to GamepadGeometry.Slot.R4,
			).forEach { (control, slot) -> dockBox(control, slot, InputButtonShape.ROUNDED) }
		}
		// Grips and trackpads the stored layout doesn't have yet are appended to it.
		val trackpadControls = listOf(left, right).filter { it.isTrackpad }
		// Stored elements with no docked counterpart are dropped. Only grips and trackpad controls
		// missing from the stored layout are appended.
		val docked = withGeometry(stored, elements)
		return docked + elements.filter { element ->
			(GRIPS.any { it.first == element.control } || element.control in trackpadControls) &&
				stored.none { it.id == element.id }
		}
	}

	private fun circle(e: InputSurfaceElement, cx: Float, cy: Float, radius: Float): InputSurfaceElement = e.copy(
		x = (cx - radius) / width,
		y = (cy - radius) / height,
		width = 2 * radius / width,
		height = 2 * radius / height,
	).bounded()

	private fun withGeometry(
		stored: List<InputSurfaceElement>,
		placed: List<InputSurfaceElement>,
	): List<InputSurfaceElement> {
		// If ids repeat, the last placed element wins. Stored elements without a match are
		// removed.
		val byId = placed.associateBy(InputSurfaceElement::id)
		return stored.mapNotNull { element ->
			byId[element.id]?.let {
				element.copy(x = it.x, y = it.y, width = it.width, height = it.height)
			}
		}
	}

	private fun keyboard(): InputSurfaceElement {
		val radius = dp(KEYBOARD_RADIUS_DP)
		val cx = safe.left + dp(KEYBOARD_X_DP)
		val cy = height - safe.bottom - dp(KEYBOARD_Y_DP)
		return InputSurfaceElement(
			control = InputControl.A,
			x = (cx - radius) / width,
			y = (cy - radius) / height,
			width = radius * 2 / width,
			height = radius * 2 / height,
			id = KEYBOARD_ID,
			name = "Keyboard",
			icon = 1002,
			buttonShape = InputButtonShape.CIRCLE,
		).bounded()
	}

	/**
	 * Restyles legacy elements (legacy:<control>) that still use the rounded shape and replaces the
	 * old default keyboard button. A legacy D-pad still at its stored default geometry is resized
	 * to the current D-pad; other restyled elements get the stick widening.
	 */
	fun restyle(elements: List<InputSurfaceElement>): List<InputSurfaceElement> {
		val dpad = elements.filter { it.id == "legacy:${it.control.id}" && it.control in DPAD && it.buttonShape == InputButtonShape.ROUNDED }
		val dpadCx = dpad.map { (it.x + it.width / 2f) * width }.average().toFloat()
		val dpadCy = dpad.map { (it.y + it.height / 2f) * height }.average().toFloat()
		// dpad[0] is read only after all arms are confirmed present. An empty dpad averages to
		// NaN, but those centres are used only when this is true.
		val untouchedDpad = dpad.size == DPAD.size && run {
			val radiusPx = dpad[0].width * width / 2f
			// reach is twice the arm radius, because 52 / 26 = 2. For example, a 70px radius
			// expects arms 140px from the centre. The tolerance for this check is 1.5px.
			val reach = LEGACY_DPAD_OFFSET_DP * radiusPx / LEGACY_DPAD_RADIUS_DP
			dpad.all { element ->
				val ring = controls.first { it.id == element.control.id }
				val dx = (element.x + element.width / 2f) * width - dpadCx
				val dy = (element.y + element.height / 2f) * height - dpadCy
				abs(element.width * width / 2f - radiusPx) <= 1.5f && abs(element.height * height / 2f - radiusPx) <= 1.5f &&
					abs(dx - sign(ring.offsetXDp) * reach) <= 1.5f &&
					abs(dy - sign(ring.offsetYDp) * reach) <= 1.5f
			}
		}
		// The keyboard check runs first and needs exact float matches to the old defaults. Any
		// edited value keeps the stored element, and the keyboard is never restyled as a legacy
		// element.
		return elements.map { element ->
			when {
				// The old default keyboard button is replaced by the current one.
				element.id == KEYBOARD_ID &&
					element.icon == 0 && element.name == "Keyboard" && element.buttonShape == InputButtonShape.ROUNDED &&
					element.x == 0.02f && element.y == 0.9f && element.width == 0.12f && element.height == 0.08f ->
					keyboard()
				element.id != "legacy:${element.control.id}" || element.buttonShape != InputButtonShape.ROUNDED -> element
				else -> {
					val adopted = element.copy(
						buttonShape = if (element.control.id in shoulderIds) InputButtonShape.PILL else InputButtonShape.CIRCLE,
					)
					(if (untouchedDpad && element.control in DPAD) resizeDpad(adopted, dpadCx, dpadCy) else widenStick(adopted)).bounded()
				}
			}
		}
	}

	/** Scales an untouched legacy D-pad arm to the current arm size and spread around the D-pad centre. */
	private fun resizeDpad(element: InputSurfaceElement, cx: Float, cy: Float): InputSurfaceElement {
		val ring = controls.first { it.id == element.control.id }
		// The arm radius grows by 30/26. For example, 71.5px becomes 82.5px.
		val radius = element.width * width / 2f * ring.radiusDp / LEGACY_DPAD_RADIUS_DP
		// One offset is always zero, so this is the arm distance: 50dp.
		val reach = abs(ring.offsetXDp + ring.offsetYDp)
		// The distance from the D-pad centre shrinks by 50/52. For example, 143px becomes 137.5px.
		val centreX = cx + ((element.x + element.width / 2f) * width - cx) * reach / LEGACY_DPAD_OFFSET_DP
		val centreY = cy + ((element.y + element.height / 2f) * height - cy) * reach / LEGACY_DPAD_OFFSET_DP
		return element.copy(
			x = (centreX - radius) / width,
			y = (centreY - radius) / height,
			width = 2 * radius / width,
			height = 2 * radius / height,
		)
	}

	/** Older stick widening: grows the stick zone outward by a quarter, clipped at the screen edge. */
	private fun widenStickPreviously(e: InputSurfaceElement): InputSurfaceElement {
		// For width 0.2, delta is 0.05. LS keeps its right edge and RS keeps its left edge, each
		// clipped at the screen edge.
		val delta = e.width * (STICK_REACH - 1f)
		return when (e.control) {
			InputControl.LS -> {
				val x = (e.x - delta).coerceAtLeast(0f)
				e.copy(x = x, width = e.x + e.width - x)
			}
			InputControl.RS -> e.copy(width = (e.width + delta).coerceAtMost(1f - e.x))
			else -> e
		}
	}

	/** Grows the stick zone outward by a quarter of its width, shifting it to stay on screen. */
	private fun widenStick(e: InputSurfaceElement): InputSurfaceElement {
		val delta = e.width * (STICK_REACH - 1f)
		val width = e.width + delta
		return when (e.control) {
			// The inner coerceAtLeast keeps coerceIn from throwing when the widened stick is wider
			// than the screen. LS moves left by delta, and RS keeps x unless its right edge would
			// pass 1.
			InputControl.LS -> e.copy(x = (e.x - delta).coerceIn(0f, (1f - width).coerceAtLeast(0f)), width = width)
			InputControl.RS -> e.copy(x = e.x.coerceIn(0f, (1f - width).coerceAtLeast(0f)), width = width)
			else -> e
		}
	}

	private companion object {
		// Docked cross arms as shares of the slot's shorter side.
		const val CROSS_RADIUS = 0.16f
		const val CROSS_SPREAD = 0.30f
		const val PHONE_MAX_HEIGHT_MM = 90f
		const val KEYBOARD_X_DP = 90f
		const val KEYBOARD_Y_DP = 34f
		const val KEYBOARD_RADIUS_DP = 18f
		const val KEYBOARD_ID = "builtin:keyboard"

		const val BUTTONS_ONLY_INSET_DP = 44f
		const val BUTTONS_ONLY_RADIUS_DP = 30f
		const val FULL_SIZE_HEIGHT_MM = 85f

		const val MIN_FACE_MM = 9.5f
		const val BOTTOM_MARGIN_MM = 5f

		const val STICK_REACH = 1.25f
		const val DROP_DEGREES = 35.0
		val shoulderIds = setOf("lb", "rb", "lt", "rt")
		// Shoulder buttons are pills: wider and flatter than their radius.
		const val SHOULDER_WIDTH = 1.45f
		const val SHOULDER_HEIGHT = 0.80f

		val DPAD_ORDER = listOf(InputControl.UP, InputControl.RIGHT, InputControl.DOWN, InputControl.LEFT)
		val FACE_ORDER = listOf(InputControl.Y, InputControl.B, InputControl.A, InputControl.X)
		val GRIPS = listOf(
			InputControl.L4 to GamepadGeometry.Slot.L4,
			InputControl.L5 to GamepadGeometry.Slot.L5,
			InputControl.R5 to GamepadGeometry.Slot.R5,
			InputControl.R4 to GamepadGeometry.Slot.R4,
		)

		// Stored legacy D-pad arms: radius and distance of each arm's centre from the D-pad centre.
		const val LEGACY_DPAD_RADIUS_DP = 26f
		const val LEGACY_DPAD_OFFSET_DP = 52f
	}
}
