package com.taldevik.launcher.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import com.taldevik.launcher.input.DpadStyle
import com.taldevik.launcher.input.FaceGlyphs
import com.taldevik.launcher.input.InputControl
import com.taldevik.launcher.input.PadKit
import com.taldevik.launcher.input.StickCap
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Vector gamepad artwork — nothing here is a picture. Every glyph is built
 * from paths and procedural gradients, so the pad stays crisp at any size
 * and needs no shipped image assets.
 *
 * Paints and paths are pre-allocated and reused across draw calls.
 */
class PadArt(context: Context) {

    private val density = context.resources.displayMetrics.density
    /**
     * Sizes wrapped in dp() scale with screen density; bare fractions scale with the frame.
     */
    private fun dp(value: Float) = value * density

    /**
     * Paints are shared by every method and keep their last state, so each method sets the color,
     * width and shader it needs before drawing.
     */
    private val body = Paint(Paint.ANTI_ALIAS_FLAG)
    private val shine = Paint(Paint.ANTI_ALIAS_FLAG)
    private val edge = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
    }
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)

    private val path = Path()
    private val arm = Path()
    private val bar = Path()
    private val rect = RectF()

    /** Top and height (in local px) the [shine] gradient was last built for —
     *  the gradient is rebuilt only when these change, not on every paint. */
    private var shineTop = Float.NaN
    private var shineHeight = Float.NaN

    /**
     * Render one button glyph centered in the local frame. Returns false when
     * the frame is too small or the control has no glyph here.
     */
    fun button(
        canvas: Canvas, width: Int, height: Int,
        control: InputControl, kit: PadKit, pressed: Boolean,
    ): Boolean {
        val w = width.toFloat()
        val h = height.toFloat()
        // Nothing is drawn below 4 dp. Above it, the face radius min / 2 - 2 dp is always
        // positive.
        if (minOf(w, h) <= dp(4f)) return false

        when (control) {
            InputControl.A, InputControl.B, InputControl.X, InputControl.Y ->
                face(canvas, w / 2f, h / 2f, minOf(w, h) / 2f - dp(2f), control, kit, pressed)
            InputControl.LB, InputControl.RB, InputControl.LT, InputControl.RT ->
                shoulder(canvas, w, h, control, kit, pressed)
            InputControl.L4, InputControl.L5, InputControl.R4, InputControl.R5 ->
                grip(canvas, w, h, control.label, pressed)
            InputControl.L3, InputControl.R3 ->
                small(canvas, w, h, control.label, pressed)
            InputControl.UP, InputControl.RIGHT, InputControl.DOWN, InputControl.LEFT ->
                arrow(canvas, w, h, control, pressed)
            InputControl.SELECT, InputControl.START,
            InputControl.GUIDE, InputControl.QAM -> {
                val (shape, icon) = systemLook(kit, control)
                system(canvas, w, h, shape, icon, pressed)
            }
            else -> return false
        }
        // Reached only after a glyph was drawn.
        return true
    }

    /** How each console draws its system cluster. */
    private fun systemLook(kit: PadKit, control: InputControl): Pair<Shape, Icon> = when {
        // steam is checked before playStation, so a kit with both flags gets the first layout. Any
        // other control, in practice QAM, takes each last branch. KEYBOARD is never chosen here.
        kit.steam -> when (control) {
            InputControl.SELECT -> Shape.CHIP to Icon.VIEW
            InputControl.START -> Shape.CHIP to Icon.MENU
            InputControl.GUIDE -> Shape.PILL to Icon.STEAM
            else -> Shape.PILL to Icon.QAM
        }
        kit.playStation -> when (control) {
            InputControl.SELECT ->
                Shape.PILL to if (kit == PadKit.DUALSHOCK) Icon.SHARE else Icon.CREATE
            InputControl.START ->
                Shape.PILL to if (kit == PadKit.DUALSHOCK) Icon.OPTIONS else Icon.MENU
            InputControl.GUIDE -> Shape.ROUND to Icon.HOME
            else -> Shape.ROUND to Icon.QAM
        }
        else -> Shape.ROUND to when (control) {
            InputControl.SELECT -> Icon.BACK
            InputControl.START -> Icon.START
            InputControl.GUIDE -> Icon.HOME
            else -> Icon.QAM
        }
    }

    enum class Shape { ROUND, PILL, CHIP }

    /** A small glyph set for the system buttons whose meaning differs per
     *  console but whose shape does not. */
    enum class Icon { VIEW, MENU, QAM, KEYBOARD, BACK, START, CREATE, HOME, STEAM, SHARE, OPTIONS }

    /**
     * The one material every glass control is made of: a translucent body, a
     * wet highlight over its upper half, and a fine rim. [tint] (or the
     * pressed color) colors the body so one shape covers idle and pressed
     * states without two copies of the recipe.
     */
    fun glass(canvas: Canvas, shape: Path, pressed: Boolean, tint: Int = BODY) {
        shape.computeBounds(rect, false)

        body.color = if (pressed) PRESSED else tint
        body.setShadowLayer(dp(2.5f), 0f, dp(1.5f), SHADOW)
        canvas.drawPath(shape, body)
        body.clearShadowLayer()

        // Pressed glass gets no highlight, only the pressed body color and the brighter rim.
        if (!pressed) {
            // The gradient runs straight down (both x are 0), so only the shape's top and height
            // matter, and a shape moved sideways reuses the cached shader. NaN never compares
            // equal, so the first call always builds it.
            if (rect.top != shineTop || rect.height() != shineHeight) {
                shineTop = rect.top
                shineHeight = rect.height()
                shine.shader = LinearGradient(
                    0f, rect.top, 0f, rect.top + rect.height() * 0.55f,
                    SHINE, Color.TRANSPARENT, Shader.TileMode.CLAMP,
                )
            }
            canvas.drawPath(shape, shine)
        }

        edge.color = if (pressed) EDGE_PRESSED else EDGE
        edge.strokeWidth = dp(1.25f)
        canvas.drawPath(shape, edge)
    }

    fun circle(cx: Float, cy: Float, r: Float): Path {
        // Returns the shared scratch path, not a new one. The next circle, roundRect, corners,
        // symbol or icon call resets it, so draw it (usually through glass) before building
        // another shape.
        val p = path
        p.reset(); p.addCircle(cx, cy, r, Path.Direction.CW); return p
    }

    fun roundRect(l: Float, t: Float, r: Float, b: Float, radius: Float): Path {
        val p = path
        p.reset(); p.addRoundRect(RectF(l, t, r, b), radius, radius, Path.Direction.CW)
        return p
    }

    private fun corners(l: Float, t: Float, r: Float, b: Float, tl: Float, tr: Float, br: Float, bl: Float): Path {
        val p = path
        p.reset()
        p.addRoundRect(RectF(l, t, r, b), floatArrayOf(tl, tl, tr, tr, br, br, bl, bl), Path.Direction.CW)
        return p
    }

    /** Text autosized so it never overruns [maxWidth]. */
    fun text(canvas: Canvas, value: String, cx: Float, cy: Float, size: Float, color: Int, maxWidth: Float = Float.MAX_VALUE) {
        ink.textSize = size
        val measured = ink.measureText(value)
        // Shrinks proportionally: a 120 px measure at size 20 with maxWidth 60 drops to size 10.
        if (measured > maxWidth) ink.textSize = size * maxWidth / measured
        ink.color = color
        // Optically centered: Paint metrics, not canvas metrics.
        canvas.drawText(value, cx, cy - (ink.ascent() + ink.descent()) / 2f, ink)
    }

    // ---------------------------------------------------------- A B X Y

    /**
     * The action face cluster: a glass disc carrying the kit's letter or
     * symbol glyph, either in per-button colors or monochrome.
     */
    fun face(canvas: Canvas, cx: Float, cy: Float, r: Float, control: InputControl, kit: PadKit, pressed: Boolean) {
        val disc = circle(cx, cy, r)
        glass(canvas, disc, pressed)

        val glyphSize = r * 0.95f
        when (kit.face) {
            FaceGlyphs.COLOR_LETTERS -> text(
                canvas, control.label, cx, cy, glyphSize,
                if (pressed) ON_ACCENT else (LETTER_COLORS[control] ?: INK),
            )
            FaceGlyphs.COLOR_SYMBOLS -> symbol(
                canvas, cx, cy, r, control,
                if (pressed) ON_ACCENT else (SYMBOL_COLORS[control] ?: INK),
            )
            FaceGlyphs.MONO_LETTERS -> text(
                canvas, control.label, cx, cy, glyphSize,
                if (pressed) ON_ACCENT else INK,
            )
            FaceGlyphs.MONO_SYMBOLS -> symbol(
                canvas, cx, cy, r, control,
                if (pressed) ON_ACCENT else INK_SOFT,
            )
        }
    }

    private fun symbol(canvas: Canvas, cx: Float, cy: Float, r: Float, control: InputControl, color: Int) {
        val s = r * 0.4f
        line.color = color
        line.strokeWidth = r * 0.12f
        when (control) {
            InputControl.A -> { // cross
                canvas.drawLine(cx - s, cy - s, cx + s, cy + s, line)
                canvas.drawLine(cx + s, cy - s, cx - s, cy + s, line)
            }
            InputControl.B -> { // circle
                canvas.drawCircle(cx, cy, s * 1.05f, line)
            }
            InputControl.X -> { // square
                val half = s * 0.95f
                canvas.drawRoundRect(RectF(cx - half, cy - half, cx + half, cy + half), s * 0.18f, s * 0.18f, line)
            }
            else -> { // Y — triangle
                val p = path
                p.reset()
                p.moveTo(cx, cy - s * 1.1f)
                p.lineTo(cx + s * 1.1f, cy + s * 0.85f)
                p.lineTo(cx - s * 1.1f, cy + s * 0.85f)
                p.close()
                canvas.drawPath(p, line)
            }
        }
    }

    // ------------------------------------------------------------ LB/RB

    /**
     * Shoulder button: a glass tab whose outer top corner is rounded deeply,
     * more so for triggers than for bumpers.
     */
    fun shoulder(canvas: Canvas, w: Float, h: Float, control: InputControl, kit: PadKit, pressed: Boolean) {
        val edgePx = dp(2f)
        val l = edgePx
        val t = edgePx
        val r = w - edgePx
        val b = h - edgePx
        val trigger = control == InputControl.LT || control == InputControl.RT
        // Example: h 50 px at density 1 gives a 46 px tab. A trigger's outer corner radius is then
        // 41.4 px and a bumper's 28.5 px, while the other three corners stay 5 dp.
        val depth = (b - t) * if (trigger) 0.9f else 0.62f
        val round = dp(5f)

        // Corner radii: the deep curve goes on the outer top corner.
        val leftSide = control == InputControl.LT || control == InputControl.LB
        val tl = if (leftSide) depth else round
        val tr = if (leftSide) round else depth

        glass(canvas, corners(l, t, r, b, tl, tr, round, round), pressed)
        text(
            canvas, kit.label(control), w / 2f, h / 2f,
            (b - t) * 0.46f, if (pressed) ON_ACCENT else INK, maxWidth = (r - l) * 0.8f,
        )
    }

    // ---------------------------------------------- Back-paddles / L3 R3

    /** The rear paddles: small elongated nubs; L3/R3 are a smaller circle in
     *  the same material. */
    fun grip(canvas: Canvas, w: Float, h: Float, label: String, pressed: Boolean) {
        val inset = dp(3f)
        // short is the smaller side minus a 3 dp margin on each side, never below 1 px. long is
        // capped at 2.2 × short, and the radius short / 2 rounds the ends fully. Example: w 100, h
        // 30 at density 1 gives a horizontal 52.8 × 24 nub.
        val short = (w.coerceAtMost(h) - inset * 2).coerceAtLeast(1f)
        val long = (w.coerceAtLeast(h) - inset * 2).coerceAtMost(short * 2.2f)
        val cx = w / 2f
        val cy = h / 2f
        val hw = (if (w >= h) long else short) / 2f
        val hh = (if (w >= h) short else long) / 2f
        val shape = roundRect(cx - hw, cy - hh, cx + hw, cy + hh, short / 2f)
        glass(canvas, shape, pressed)
        text(canvas, label, cx, cy, short * 0.42f, if (pressed) ON_ACCENT else INK_SOFT)
    }

    fun small(canvas: Canvas, w: Float, h: Float, label: String, pressed: Boolean) {
        // 72% of half the smaller side, the same fraction as a ROUND system button.
        val r = (w.coerceAtMost(h) / 2f) * 0.72f
        val cx = w / 2f
        val cy = h / 2f
        glass(canvas, circle(cx, cy, r), pressed)
        text(canvas, label, cx, cy, r * 0.62f, if (pressed) ON_ACCENT else INK)
    }

    // ------------------------------------------------------ System row

    /**
     * Start / Select / Guide: console-shaped glass — circles, pills, or
     * rounded chips. Every shape is the same material, so the cluster reads
     * as one design.
     */
    fun system(canvas: Canvas, w: Float, h: Float, shape: Shape, icon: Icon, pressed: Boolean, ink: Int = INK) {
        val cx = w / 2f
        val cy = h / 2f
        val path: Path
        var glyphHeight: Float
        when (shape) {
            Shape.ROUND -> {
                val r = w.coerceAtMost(h) / 2f * 0.72f
                path = circle(cx, cy, r)
                glyphHeight = r * 1.2f
            }
            Shape.PILL -> {
                // The pill is 2.3 times as wide as tall. Its height is 72% of h unless that would
                // make it wider than 72% of w. Example: w 100, h 40 gives short = min(28.8, 31.3)
                // = 28.8 and a width of 66.2. CHIP below works the same way at 1.9.
                val short = (h * 0.72f).coerceAtMost(w * 0.72f / 2.3f)
                val half = short * 2.3f / 2f
                path = roundRect(cx - half, cy - short / 2f, cx + half, cy + short / 2f, short / 2f)
                glyphHeight = short * 1.1f
            }
            Shape.CHIP -> {
                val short = (h * 0.72f).coerceAtMost(w * 0.72f / 1.9f)
                val half = short * 1.9f / 2f
                path = roundRect(cx - half, cy - short / 2f, cx + half, cy + short / 2f, short * 0.32f)
                glyphHeight = short * 1.05f
            }
        }
        glass(canvas, path, pressed)
        // Here ink is the Int parameter, which hides the ink Paint field.
        icon(canvas, cx, cy, glyphHeight, icon, if (pressed) ON_ACCENT else ink)
    }

    /** The system glyphs, drawn at ~[size] tall. STEAM/SHARE/OPTIONS are
     *  spelled out as words. */
    fun icon(canvas: Canvas, cx: Float, cy: Float, size: Float, icon: Icon, color: Int) {
        // Glyph coordinates are in units of size / 28. For example, size 28 px gives s = 1, and
        // HOME then spans from cy - 13 to cy + 11.
        val s = size / 28f
        line.color = color
        line.strokeWidth = s * 3.2f
        fill.color = color
        // fill may still carry a gradient from stick or trackpad, so the shader is cleared before
        // any solid fill.
        fill.shader = null
        when (icon) {
            Icon.VIEW -> { // window + pane
                canvas.drawRoundRect(RectF(cx - s * 12, cy - s * 9, cx + s * 3, cy + s * 3), s * 3, s * 3, line)
                // The pane is filled near-opaque before its outline is stroked, so it hides the
                // part of the window outline it overlaps and the two read as stacked.
                fill.color = Color.argb(0xE6, 0x0E, 0x10, 0x14)
                canvas.drawRoundRect(RectF(cx - s * 4, cy - s * 3, cx + s * 11, cy + s * 9), s * 3, s * 3, fill)
                canvas.drawRoundRect(RectF(cx - s * 4, cy - s * 3, cx + s * 11, cy + s * 9), s * 3, s * 3, line)
            }
            Icon.MENU -> { // hamburger
                for (i in -1..1) canvas.drawLine(cx - s * 11, cy + i * 7f * s, cx + s * 11, cy + i * 7f * s, line)
            }
            Icon.QAM -> { // three dots
                for (i in -1..1) {
                    canvas.drawCircle(cx + i * 10f * s, cy, 3.4f * s, fill)
                }
            }
            Icon.KEYBOARD -> { // keyboard
                val box = RectF(cx - s * 16, cy - s * 11, cx + s * 16, cy + s * 11)
                canvas.drawRoundRect(box, s * 4.5f, s * 4.5f, line)
                for (row in 0..1) for (col in 0..3) {
                    canvas.drawCircle(cx + (col * 6 - 9) * s, cy + (row * 5 - 4) * s, 1.7f * s, fill)
                }
                line.strokeWidth = s * 2.6f
                canvas.drawLine(cx - s * 6, cy + s * 6, cx + s * 6, cy + s * 6, line)
            }
            Icon.BACK, Icon.START -> { // triangle pointing left (Back) or right (Start)
                val d = if (icon == Icon.START) 1f else -1f
                // This thinner stroke holds for this glyph only; each icon call sets the width
                // again at its start.
                line.strokeWidth = s * 2.6f
                val p = path
                p.reset()
                p.moveTo(cx - 6 * d * s, cy - 8 * s)
                p.lineTo(cx + 7 * d * s, cy)
                p.lineTo(cx - 6 * d * s, cy + 8 * s)
                p.close()
                canvas.drawPath(p, line)
            }
            Icon.CREATE -> { // Create: three slanted strokes
                line.strokeWidth = s * 2.8f
                canvas.drawLine(cx - s * 8, cy + s * 8, cx - s * 2, cy - s * 8, line)
                canvas.drawLine(cx + s * 1, cy + s * 8, cx + s * 4, cy - s * 2, line)
                canvas.drawLine(cx + s * 8, cy + s * 8, cx + s * 9, cy + s * 3, line)
            }
            Icon.HOME -> { // Guide: house
                val p = path
                p.reset()
                p.moveTo(cx - s * 13, cy - s * 1)
                p.lineTo(cx, cy - s * 13)
                p.lineTo(cx + s * 13, cy - s * 1)
                p.moveTo(cx - s * 9, cy - s * 4)
                p.lineTo(cx - s * 9, cy + s * 11)
                p.lineTo(cx + s * 9, cy + s * 11)
                p.lineTo(cx + s * 9, cy - s * 4)
                canvas.drawPath(p, line)
            }
            Icon.STEAM, Icon.SHARE, Icon.OPTIONS -> {
                // ink is shared, so the spacing applies only to these words and is reset after.
                // measureText in text() includes it, so the maxWidth fit accounts for the spacing.
                ink.letterSpacing = 0.12f
                val word = when (icon) {
                    Icon.STEAM -> "STEAM"
                    Icon.SHARE -> "SHARE"
                    else -> "OPTIONS"
                }
                text(canvas, word, cx, cy, s * 14f, color, maxWidth = size * 1.9f)
                ink.letterSpacing = 0f
            }
        }
    }

    // ------------------------------------------------------------ D-pad

    private fun cross(target: Path, cx: Float, cy: Float, arm: Float, half: Float, round: Float): Path {
        // target is reset, so the path passed in loses its contents. bar is scratch for the
        // crossing bar, and the union is left in target.
        target.reset()
        target.addRoundRect(RectF(cx - half, cy - arm, cx + half, cy + arm), round, round, Path.Direction.CW)
        bar.reset()
        bar.addRoundRect(RectF(cx - arm, cy - half, cx + arm, cy + half), round, round, Path.Direction.CW)
        target.op(bar, Path.Op.UNION)
        return target
    }

    /** One open chevron pointing along ([dx], [dy]), stroked. */
    private fun chevron(canvas: Canvas, cx: Float, cy: Float, dx: Float, dy: Float, size: Float, color: Int, strokeWidth: Float) {
        line.color = color
        line.strokeWidth = strokeWidth
        val p = path
        p.reset()
        // The back ends sit half a size behind the center, one size to either side along (-dy,
        // dx), and the tip sits 0.6 size ahead. For RIGHT with size 10, the arms end at (cx - 5,
        // cy ± 10) and the tip at (cx + 6, cy). This holds for any unit direction.
        val along = dx * size
        val backX = cx - along * 0.5f
        val across = -dy * size
        val down = dy * size
        val backY = cy - 0.5f * down
        p.moveTo(backX + across, backY + along)
        p.lineTo(cx + along * 0.6f, cy + down * 0.6f)
        p.lineTo(backX - across, backY - along)
        canvas.drawPath(p, line)
    }

    /** A single D-pad direction as its own button: a rounded glass square
     *  with a chevron. */
    fun arrow(canvas: Canvas, w: Float, h: Float, control: InputControl, pressed: Boolean) {
        val cx = w / 2f
        val cy = h / 2f
        val r = minOf(w, h) / 2f - dp(2f)
        val (dx, dy) = when (control) {
            InputControl.UP -> 0f to -1f
            InputControl.RIGHT -> 1f to 0f
            InputControl.DOWN -> 0f to 1f
            else -> -1f to 0f
        }
        // The corner radius is 32% of the half-side.
        glass(canvas, roundRect(cx - r, cy - r, cx + r, cy + r, r * 0.32f), pressed)
        chevron(canvas, cx, cy, dx, dy, r * 0.3f, if (pressed) ON_ACCENT else INK, r * 0.14f)
    }

    /** A console D-pad in its family material. Cross and disc draw a rounded
     *  cross; arrows draws four separate wedges. [held] carries one bit per
     *  direction: up, right, down, left. */
    fun dpad(canvas: Canvas, w: Float, h: Float, kit: PadKit, held: Int, chevrons: Boolean = true, ink: Int = INK) {
        val cx = w / 2f
        val cy = h / 2f
        val outer = minOf(w, h) / 2f - dp(3f)
        if (outer <= 0f) return
        // Direction vectors in held-bit order.
        val dirs = arrayOf(
            floatArrayOf(0f, -1f), floatArrayOf(1f, 0f),
            floatArrayOf(0f, 1f), floatArrayOf(-1f, 0f),
        )

        when (kit.dpad) {
            DpadStyle.CROSS, DpadStyle.DISC -> {
                val disc = kit.dpad == DpadStyle.DISC
                // The disc carries a shorter, thinner cross (0.78 and 0.25 of outer) as a faint
                // overlay, while the plain cross spans the full radius.
                val arm = if (disc) outer * 0.78f else outer
                val half = if (disc) outer * 0.25f else outer * 0.37f
                // The disc is a glass circle with a faint cross on it; the
                // plain cross is glass itself.
                if (disc) {
                    // The disc itself is never drawn pressed; held directions show only through
                    // the fills below.
                    glass(canvas, circle(cx, cy, outer), false)
                    fill.shader = null
                    fill.color = Color.argb(18, 255, 255, 255)
                    // In this branch the local Float arm hides the arm Path field, so the field is
                    // reached as this.arm. cross() overwrites that path, and the rim stroke below
                    // redraws the same cross.
                    canvas.drawPath(cross(this.arm, cx, cy, arm, half, half * 0.5f), fill)
                    edge.color = Color.argb(56, 255, 255, 255)
                    edge.strokeWidth = dp(1f)
                    canvas.drawPath(this.arm, edge)
                } else {
                    glass(canvas, cross(this.arm, cx, cy, arm, half, half * 0.43f), false)
                }
                for (i in 0..3) {
                    val (dx, dy) = dirs[i]
                    // Infix and binds tighter than !=, so this tests only bit i of held: bit 0 up,
                    // 1 right, 2 down, 3 left, matching the order of dirs.
                    val active = held and (1 shl i) != 0
                    // Skipped when half is 2 dp or less, since side = half - 2 dp would give an
                    // empty or inverted rectangle.
                    if (active && half > dp(2f)) {
                        // The held direction fills with the pressed color.
                        fill.shader = null
                        fill.color = PRESSED
                        val e = half + dp(1f)
                        val far = arm - dp(2f)
                        val side = half - dp(2f)
                        // The highlight runs from 1 dp past the center square to 2 dp short of the
                        // arm tip, inset 2 dp on both sides. With outer 100 px on a cross at
                        // density 1 (arm 100, half 37), UP fills (cx - 35, cy - 98, cx + 35, cy -
                        // 38).
                        rect.set(
                            if (dx == 0f) cx - side else if (dx > 0) cx + e else cx - far,
                            if (dy == 0f) cy - side else if (dy > 0) cy + e else cy - far,
                            if (dx == 0f) cx + side else if (dx > 0) cx + far else cx - e,
                            if (dy == 0f) cy + side else if (dy > 0) cy + far else cy - e,
                        )
                        canvas.drawRoundRect(rect, half * 0.4f, half * 0.4f, fill)
                    }
                    // Chevrons sit midway between the center square's edge and the arm tip; with
                    // arm 100 and half 37, that is 68.5 px out.
                    val mid = (arm + half) / 2f
                    // ink here is the color parameter, not the ink Paint field.
                    if (chevrons) chevron(canvas, cx + dx * mid, cy + dy * mid, dx, dy, half * 0.32f, if (active) ON_ACCENT else ink, half * 0.17f)
                }
                // Drawn after the highlights so the center dot stays on top of them.
                if (!disc) {
                    fill.shader = null
                    fill.color = Color.argb(18, 255, 255, 255)
                    canvas.drawCircle(cx, cy, half * 0.36f, fill)
                }
            }
            DpadStyle.ARROWS -> {
                // A dark cavity framed by a hairline.
                fill.shader = null
                fill.color = Color.argb(56, 0, 0, 0)
                canvas.drawCircle(cx, cy, outer, fill)
                edge.color = Color.argb(36, 255, 255, 255)
                edge.strokeWidth = dp(1f)
                canvas.drawCircle(cx, cy, outer, edge)

                // Four glass wedges, each built pointing up and rotated to
                // its quadrant.
                val half = outer * 0.5f
                val cut = outer * 0.14f
                val tip = outer * 0.38f
                // Example, outer 100: each wedge starts 14 px from the center, is 50 px wide from
                // 38 px out, and ends 90 px out with 11 px rounded corners.
                val foot = outer * 0.9f
                val round = outer * 0.11f
                for (i in 0..3) {
                    canvas.save()
                    // Each wedge is built pointing up and turned clockwise 90° per bit, so i = 1
                    // lands on the right. The path itself never moves, so glass sees the same
                    // bounds for all four and reuses one shine gradient.
                    canvas.rotate(i * 90f, cx, cy)
                    arm.reset()
                    arm.moveTo(cx, cy - cut)
                    arm.lineTo(cx - half / 2, cy - tip)
                    arm.lineTo(cx - half / 2, cy - foot + round)
                    arm.quadTo(cx - half / 2, cy - foot, cx - half / 2 + round, cy - foot)
                    arm.lineTo(cx + half / 2 - round, cy - foot)
                    arm.quadTo(cx + half / 2, cy - foot, cx + half / 2, cy - foot + round)
                    arm.lineTo(cx + half / 2, cy - tip)
                    arm.close()
                    val active = held and (1 shl i) != 0
                    glass(canvas, arm, active)
                    val centerY = cy - (tip + foot) / 2f
                    val mark = outer * 0.07f
                    fill.shader = null
                    fill.color = if (active) ON_ACCENT else INK_SOFT
                    if (chevrons) {
                        val p = path
                        p.reset()
                        p.moveTo(cx, centerY - mark)
                        p.lineTo(cx + mark, centerY + mark * 0.7f)
                        p.lineTo(cx - mark, centerY + mark * 0.7f)
                        p.close()
                        canvas.drawPath(p, fill)
                    }
                    canvas.restore()
                }
            }
        }
    }

    // ---------------------------------------------------------- Sticks

    /**
     * A thumbstick: a shaded well with tick marks, an accent arc toward the
     * deflection while [active], and a glass knob offset by ([kx], [ky])
     * whose cap detail follows the kit's stick style.
     */
    fun stick(canvas: Canvas, cx: Float, cy: Float, radius: Float, kit: PadKit, kx: Float, ky: Float, active: Boolean) {
        // The well: a radial cavity with a drop shadow and a fine rim.
        fill.alpha = 255
        fill.shader = RadialGradient(cx, cy, radius, WELL_IN, WELL_OUT, Shader.TileMode.CLAMP)
        fill.setShadowLayer(dp(2.5f), 0f, dp(1.5f), SHADOW)
        canvas.drawCircle(cx, cy, radius, fill)
        fill.clearShadowLayer()
        fill.shader = null
        edge.color = Color.argb(61, 255, 255, 255)
        edge.strokeWidth = dp(1.25f)
        canvas.drawCircle(cx, cy, radius, edge)

        // Eight tick marks around the inside of the well.
        line.color = Color.argb(71, 255, 255, 255)
        line.strokeWidth = dp(1.4f)
        // Ticks every 45°, running from 7 dp to 3.5 dp inside the rim.
        for (s in 0..7) {
            val angle = s * Math.PI / 4
            val sx = cos(angle).toFloat()
            val sy = sin(angle).toFloat()
            canvas.drawLine(
                cx + sx * (radius - dp(7f)), cy + sy * (radius - dp(7f)),
                cx + sx * (radius - dp(3.5f)), cy + sy * (radius - dp(3.5f)), line,
            )
        }

        // The deflection indicator: a 70° accent arc facing the deflection.
        if (active && (kx != 0f || ky != 0f)) {
            // With y pointing down, atan2 gives the clockwise angle from 3 o'clock that drawArc
            // uses, so the arc spans angle ± 35° around the deflection.
            val angle = Math.toDegrees(atan2(ky, kx).toDouble()).toFloat()
            line.color = ACCENT
            line.strokeWidth = dp(3f)
            val gap = dp(2f)
            canvas.drawArc(RectF(cx - (radius - gap), cy - (radius - gap), cx + (radius - gap), cy + (radius - gap)), angle - 35f, 70f, false, line)
        }

        // The knob, offset by the deflection.
        val knob = radius * 0.46f
        val rim = knob * 1.14f
        // kx and ky are pixel offsets added straight to the center; nothing here scales them by
        // radius.
        val ox = cx + kx
        val oy = cy + ky

        // Ringed caps carry an outer ring that travels with the knob.
        if (kit.stick == StickCap.RINGED) {
            // The ring is 1.14 × the knob radius and is drawn before the knob, so the knob's
            // shadow falls on it.
            line.color = if (active) ACCENT else Color.argb(140, 226, 232, 240)
            line.strokeWidth = dp(2.8f)
            canvas.drawCircle(ox, oy, rim, line)
        }

        glass(canvas, circle(ox, oy, knob), false)

        when (kit.stick) {
            StickCap.DISHED -> {
                val hollow = knob * 0.74f
                // Centered a tenth of the knob above its center, which shifts the hollow's shading
                // upward.
                fill.shader = RadialGradient(
                    ox, oy - knob * 0.1f, hollow,
                    Color.argb(107, 0, 0, 0), Color.TRANSPARENT, Shader.TileMode.CLAMP,
                )
                canvas.drawCircle(ox, oy, hollow, fill)
                fill.shader = null
                edge.color = if (active) ACCENT else Color.argb(51, 255, 255, 255)
                edge.strokeWidth = dp(1f)
                canvas.drawCircle(ox, oy, hollow, edge)
            }
            StickCap.KNURLED -> {
                line.color = if (active) ACCENT else Color.argb(66, 255, 255, 255)
                line.strokeWidth = dp(2.3f)
                line.pathEffect = DashPathEffect(floatArrayOf(dp(1.2f), dp(1.9f)), 0f)
                canvas.drawCircle(ox, oy, knob * 0.9f, line)
                // line is shared with ticks, chevrons and icons, so the dash effect is removed
                // right after this one ring.
                line.pathEffect = null
                fill.color = Color.argb(56, 0, 0, 0)
                canvas.drawCircle(ox, oy, knob * 0.6f, fill)
            }
            StickCap.RINGED -> {
                edge.color = Color.argb(36, 255, 255, 255)
                edge.strokeWidth = dp(1f)
                canvas.drawCircle(ox, oy, knob * 0.66f, edge)
            }
        }
    }

    // ------------------------------------------------------- Trackpads

    /**
     * A trackpad: a dim rounded plate whose rim lights while [touching], with
     * a glow and an accent dot under the finger at ([fx], [fy]).
     */
    fun trackpad(canvas: Canvas, w: Float, h: Float, touching: Boolean, fx: Float, fy: Float) {
        val edgePx = dp(1.5f)
        val radius = minOf(w, h) * 0.14f
        fill.shader = null
        fill.color = Color.argb(51, 14, 16, 20)
        rect.set(edgePx, edgePx, w - edgePx, h - edgePx)
        canvas.drawRoundRect(rect, radius, radius, fill)

        // While touching, the rim uses ACCENT's color at alpha 191.
        edge.color = if (touching) Color.argb(191, 26, 159, 255) else Color.argb(51, 255, 255, 255)
        edge.strokeWidth = dp(if (touching) 1.5f else 1.0f)
        canvas.drawRoundRect(rect, radius, radius, edge)

        // An idle pad draws only plate and rim; fx and fy are read only while touching.
        if (!touching) return

        val halo = minOf(w, h) * 0.3f
        fill.alpha = 255
        fill.shader = RadialGradient(fx, fy, halo, GLOW, Color.TRANSPARENT, Shader.TileMode.CLAMP)
        canvas.drawCircle(fx, fy, halo, fill)
        fill.shader = null
        fill.color = ACCENT
        canvas.drawCircle(fx, fy, dp(5f), fill)
    }

    companion object {
        /** All ink the drawing leaf paints, in one place. */
        const val VISUAL = 0.72f
        val ACCENT: Int = 0xFF1A9FFF.toInt()
        val ON_ACCENT: Int = 0xFF03111F.toInt()
        val INK: Int = 0xFFF4F7FB.toInt()
        /**
         * INK at alpha 0xD1.
         */
        val INK_SOFT: Int = 0xD1F4F7FB.toInt()

        private val BODY: Int = Color.argb(133, 0x0E, 0x10, 0x14)
        /**
         * ACCENT's color at alpha 0xEB.
         */
        private val PRESSED: Int = Color.argb(0xEB, 0x1A, 0x9F, 0xFF)
        private val SHINE: Int = Color.argb(43, 0xFF, 0xFF, 0xFF)
        private val EDGE: Int = Color.argb(77, 0xFF, 0xFF, 0xFF)
        private val EDGE_PRESSED: Int = Color.argb(140, 0xFF, 0xFF, 0xFF)
        private val SHADOW: Int = Color.argb(97, 0x00, 0x00, 0x00)

        /** The well: a cavity, darker at its center and lighter toward the
         *  rim. */
        private val WELL_IN: Int = Color.argb(140, 0x05, 0x07, 0x0A)
        private val WELL_OUT: Int = Color.argb(71, 0x0E, 0x10, 0x14)
        /**
         * ACCENT's color at alpha 140, fading to transparent under the finger.
         */
        private val GLOW: Int = Color.argb(140, 0x1A, 0x9F, 0xFF)

        /** Letter colors — one hue per face button. */
        private val LETTER_COLORS: Map<InputControl, Int> = mapOf(
            InputControl.A to 0xFF5CCB5F.toInt(),
            InputControl.B to 0xFFF0504A.toInt(),
            InputControl.X to 0xFF4C9BF0.toInt(),
            InputControl.Y to 0xFFF5C02E.toInt(),
        )

        /** Symbol colors — one hue per face button. */
        private val SYMBOL_COLORS: Map<InputControl, Int> = mapOf(
            InputControl.A to 0xFF8DB4F2.toInt(),
            InputControl.B to 0xFFF2616B.toInt(),
            InputControl.X to 0xFFEE93D6.toInt(),
            InputControl.Y to 0xFF45CBAA.toInt(),
        )
    }
}
