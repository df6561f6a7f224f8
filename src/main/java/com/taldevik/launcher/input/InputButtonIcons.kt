/*
 * Maps integer button codes to a text label, an optional resource drawable and a drawing on a
 * Canvas. Four launcher command codes use string and drawable resources, while the entries in
 * keyCodes are drawn as stroked or filled paths scaled to the requested box. draw takes the result
 * of drawable as an optional argument: a non-null drawable is tinted and drawn instead of a glyph,
 * and a null one falls back to the path glyphs. draw changes the caller's Paint while it works and
 * sets style, cap and join back to fixed values before it returns true.
 */
package com.taldevik.launcher.input

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.Drawable
import com.taldevik.launcher.R

/** Icons for on-screen input buttons: launcher commands use drawables, keys are drawn as glyphs. */
object InputButtonIcons {
    /**
     * Command codes start at 1001, so they cannot collide with any entry in keyCodes, all of which
     * are below 126.
     */
    const val MENU = 1001
    const val KEYBOARD = 1002
    const val STEAM = 1003
    const val QUICK_ACCESS = 1004

    /**
     * Each value here needs a matching branch in draw's when, otherwise draw returns true without
     * drawing anything.
     */
    private val keyCodes = listOf(28, 14, 15, 57, 42, 54, 29, 97, 125, 103, 108, 105, 106)

    /**
     * Commands come first, then keys; has() does a linear scan of this combined list.
     */
    val codes: List<Int> = listOf(MENU, KEYBOARD, STEAM, QUICK_ACCESS) + keyCodes

    fun has(code: Int): Boolean = code in codes

    /**
     * Any code that is not a command goes to pcKeyLabel, including codes that are not in codes.
     */
    fun label(context: Context, code: Int): String = when (code) {
        MENU -> context.getString(R.string.touch_taldevik_menu)
        KEYBOARD -> context.getString(R.string.drawer_keyboard)
        STEAM -> context.getString(R.string.drawer_steam_menu)
        QUICK_ACCESS -> context.getString(R.string.drawer_open_qam)
        else -> pcKeyLabel(context, code)
    }

    /**
     * Returns null for every non-command code, which makes draw use a path glyph. mutate() keeps
     * the setTint call in draw from changing shared state of the same resource.
     */
    fun drawable(context: Context, code: Int): Drawable? {
        val resId = when (code) {
            MENU -> R.drawable.ic_stat_session
            KEYBOARD -> R.drawable.ic_bottom_keyboard
            STEAM -> R.drawable.ic_input_steam
            QUICK_ACCESS -> R.drawable.ic_input_quick_access
            else -> return null
        }
        return context.getDrawable(resId)?.mutate()
    }

    /**
     * cx and cy give the centre and box the side of the square. For example, box 100 gives half 50
     * and a stroke of 8.5 px. Returns false when nothing was drawn.
     */
    fun draw(
        canvas: Canvas,
        code: Int,
        cx: Float,
        cy: Float,
        box: Float,
        paint: Paint,
        drawable: Drawable? = null,
    ): Boolean {
        // A drawable overrides code entirely, so a key code passed with a drawable shows the
        // drawable.
        if (drawable != null) {
            drawable.setTint(paint.color)
            val half = box / 2f
            // toInt truncates, so with cx 50.7 and box 20 the bounds run from left 40 to right 60.
            drawable.setBounds(
                (cx - half).toInt(),
                (cy - half).toInt(),
                (cx + half).toInt(),
                (cy + half).toInt(),
            )
            drawable.draw(canvas)
            return true
        }
        // Returns before the Paint is touched, so a command code passed without a drawable leaves
        // the paint unchanged.
        if (code !in keyCodes) return false

        val half = box / 2f
        val path = Path()
        // Stroke is the default; the Meta, arrow and Shift glyphs switch to FILL.
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = box * .085f
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeJoin = Paint.Join.ROUND

        when (code) {
            28 -> { // Enter
                path.moveTo(cx - half * .34f, cy - half * .22f)
                path.lineTo(cx + half * .30f, cy - half * .22f)
                path.lineTo(cx + half * .30f, cy + half * .24f)
                path.lineTo(cx - half * .04f, cy + half * .24f)
                canvas.drawPath(path, paint)
                // The path is reset between shapes so the second drawPath does not redraw the
                // first outline.
                path.reset()
                path.moveTo(cx + half * .12f, cy + half * .06f)
                path.lineTo(cx - half * .04f, cy + half * .24f)
                path.lineTo(cx + half * .12f, cy + half * .42f)
                canvas.drawPath(path, paint)
            }
            29, 97 -> { // Ctrl
                path.moveTo(cx - half * .58f, cy + half * .26f)
                path.lineTo(cx, cy - half * .28f)
                path.lineTo(cx + half * .58f, cy + half * .26f)
                canvas.drawPath(path, paint)
            }
            125 -> { // Meta
                paint.style = Paint.Style.FILL
                // With half 50, size is 17 and gap is 3.5, so the squares for dx 1 start at cx+3.5
                // and adjacent squares are 7 px apart.
                val size = half * .34f
                val gap = half * .07f
                // -1..1 step 2 yields only -1 and 1, which gives the four corners of a 2×2 grid.
                for (dx in -1..1 step 2) {
                    for (dy in -1..1 step 2) {
                        val left = cx + dx * (gap + size / 2f) - size / 2f
                        val top = cy + dy * (gap + size / 2f) - size / 2f
                        path.addRect(left, top, left + size, top + size, Path.Direction.CW)
                    }
                }
                canvas.drawPath(path, paint)
            }
            103, 108, 105, 106 -> { // Arrow keys
                paint.style = Paint.Style.FILL
                // The tip sits size away from the centre and the base 0.55·size on the other side.
                // With half 50 that puts the tip at cy−26 and the base at cy+14.3.
                val size = half * .52f
                // 103 puts the tip up, 108 down, 105 left, and the remaining 106 right.
                when (code) {
                    103 -> {
                        path.moveTo(cx, cy - size)
                        path.lineTo(cx + size * .8f, cy + size * .55f)
                        path.lineTo(cx - size * .8f, cy + size * .55f)
                    }
                    105 -> {
                        path.moveTo(cx - size, cy)
                        path.lineTo(cx + size * .55f, cy - size * .8f)
                        path.lineTo(cx + size * .55f, cy + size * .8f)
                    }
                    108 -> {
                        path.moveTo(cx, cy + size)
                        path.lineTo(cx + size * .8f, cy - size * .55f)
                        path.lineTo(cx - size * .8f, cy - size * .55f)
                    }
                    else -> {
                        path.moveTo(cx + size, cy)
                        path.lineTo(cx - size * .55f, cy - size * .8f)
                        path.lineTo(cx - size * .55f, cy + size * .8f)
                    }
                }
                // close() adds the base edge, so the triangle fills as a solid shape.
                path.close()
                canvas.drawPath(path, paint)
            }
            14 -> { // Backspace
                path.moveTo(cx - half * .72f, cy)
                path.lineTo(cx - half * .10f, cy - half * .50f)
                path.lineTo(cx + half * .74f, cy - half * .50f)
                path.lineTo(cx + half * .74f, cy + half * .50f)
                path.lineTo(cx - half * .10f, cy + half * .50f)
                path.close()
                canvas.drawPath(path, paint)
                path.reset()
                // Two moveTo subpaths draw the two crossing strokes of the X inside the outline.
                path.moveTo(cx + half * .10f, cy - half * .20f)
                path.lineTo(cx + half * .44f, cy + half * .20f)
                path.moveTo(cx + half * .44f, cy - half * .20f)
                path.lineTo(cx + half * .10f, cy + half * .20f)
                canvas.drawPath(path, paint)
            }
            15 -> { // Tab
                path.moveTo(cx - half * .72f, cy)
                path.lineTo(cx + half * .44f, cy)
                path.moveTo(cx + half * .14f, cy - half * .30f)
                path.lineTo(cx + half * .46f, cy)
                path.lineTo(cx + half * .14f, cy + half * .30f)
                canvas.drawPath(path, paint)
                path.reset()
                // A separate vertical bar at the right, drawn after the arrow.
                path.moveTo(cx + half * .70f, cy - half * .48f)
                path.lineTo(cx + half * .70f, cy + half * .48f)
                canvas.drawPath(path, paint)
            }
            57 -> { // Space
                // Draws an open bracket that rises at both ends; it is left unclosed so no top
                // edge is drawn.
                path.moveTo(cx - half * .64f, cy - half * .22f)
                path.lineTo(cx - half * .64f, cy + half * .20f)
                path.lineTo(cx + half * .64f, cy + half * .20f)
                path.lineTo(cx + half * .64f, cy - half * .22f)
                canvas.drawPath(path, paint)
            }
            42, 54 -> { // Shift
                paint.style = Paint.Style.FILL
                path.moveTo(cx, cy - half * .55f)
                path.lineTo(cx + half * .62f, cy + half * .02f)
                path.lineTo(cx + half * .26f, cy + half * .02f)
                path.lineTo(cx + half * .26f, cy + half * .32f)
                path.lineTo(cx - half * .26f, cy + half * .32f)
                path.lineTo(cx - half * .26f, cy + half * .02f)
                path.lineTo(cx - half * .62f, cy + half * .02f)
                path.close()
                canvas.drawPath(path, paint)
                path.reset()
                // A filled bar below the arrow, closed as its own rectangle.
                path.moveTo(cx - half * .26f, cy + half * .44f)
                path.lineTo(cx + half * .26f, cy + half * .44f)
                path.lineTo(cx + half * .26f, cy + half * .58f)
                path.lineTo(cx - half * .26f, cy + half * .58f)
                path.close()
                canvas.drawPath(path, paint)
            }
        }

        // Restores fixed defaults rather than the paint's values on entry; strokeWidth keeps
        // box·0.085.
        paint.style = Paint.Style.FILL
        paint.strokeCap = Paint.Cap.BUTT
        paint.strokeJoin = Paint.Join.MITER
        return true
    }
}
