/*
 * Draws the current tracking-recovery state as a translucent rounded card with a bold white title
 * over a dimmer hint, centred vertically. `update` stores the state and the side-by-side flag,
 * switches visibility and asks for a redraw. `onDraw` then reads both fields, gets the two strings
 * from `lines` and places one card across the whole width, or one centred in each half.
 */
package com.taldevik.launcher.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View
import com.taldevik.launcher.R
import com.taldevik.launcher.glasses.TrackingRecovery

/**
 * Tells the player how to get lost spatial tracking back: a card with a title and a hint in the
 * middle of the view, drawn once per eye when the glasses show side by side. Nothing shows for
 * [TrackingRecovery.NONE].
 */
class TrackingRecoveryView(context: Context) : View(context) {
    /**
     * Every size below is written in dp and multiplied by this factor to get pixels.
     */
    private val density = resources.displayMetrics.density
    /**
     * The last state `update` applied; it is compared against the next call so unchanged input
     * causes no redraw.
     */
    private var recovery = TrackingRecovery.NONE
    private var sbs = false

    private val card = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(0xD8, 0x0E, 0x10, 0x14) }
    private val title = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        textSize = 18f * density
    }
    private val hint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(0xD2, 0xF4, 0xF7, 0xFB)
        textAlign = Paint.Align.CENTER
        textSize = 14f * density
    }
    private val box = RectF()

    init {
        // Touches pass through to the game underneath.
        isClickable = false
        // Starts hidden to agree with the initial `NONE`, because `update(NONE, false)` returns
        // early and would never hide the view itself.
        visibility = GONE
    }

    /** Shows what to do for [value]; [sideBySide] draws it once for each eye. */
    fun update(value: TrackingRecovery?, sideBySide: Boolean) {
        // A null state is treated as `NONE`, which hides the card.
        val next = value ?: TrackingRecovery.NONE
        // Returning early keeps repeated calls with the same input from invalidating the view.
        if (next == recovery && sideBySide == sbs) return
        recovery = next
        sbs = sideBySide
        visibility = if (next == TrackingRecovery.NONE) GONE else VISIBLE
        invalidate()
    }

    /**
     * Both strings are looked up from resources on each draw.
     */
    private fun lines(): Pair<String, String>? = when (recovery) {
        TrackingRecovery.NONE -> null
        TrackingRecovery.CONTROL ->
            context.getString(R.string.tracking_recovery_connect) to context.getString(R.string.tracking_recovery_usb_help)
        TrackingRecovery.WAITING ->
            context.getString(R.string.tracking_recovery_stabilizing) to context.getString(R.string.tracking_recovery_hold)
        TrackingRecovery.LOST ->
            context.getString(R.string.tracking_recovery_lost) to context.getString(R.string.tracking_recovery_look)
    }

    override fun onDraw(canvas: Canvas) {
        val (head, body) = lines() ?: return
        if (sbs) {
            // Each eye gets half the width, and its card is centred in that half. For example,
            // width 1920 gives half 960, centres 480 and 1440, and room 960 each.
            val half = width / 2f
            drawCard(canvas, half / 2f, half, head, body)
            drawCard(canvas, half + half / 2f, half, head, body)
        } else {
            drawCard(canvas, width / 2f, width.toFloat(), head, body)
        }
    }

    private fun drawCard(canvas: Canvas, cx: Float, room: Float, head: String, body: String) {
        val cy = height / 2f
        val pad = 16f * density
        val textWidth = maxOf(title.measureText(head), hint.measureText(body))
        // The card is half as wide as the wider text plus padding, capped 4dp inside its room. For
        // example, at density 2 with text 300px wide: 150 + 32 = 182, and the cap is 480 − 8 =
        // 472, so 182 is used.
        val halfWidth = (textWidth / 2f + pad).coerceAtMost(room / 2f - 4f * density)
        box.set(cx - halfWidth, cy - 32f * density, cx + halfWidth, cy + 30f * density)
        canvas.drawRoundRect(box, 14f * density, 14f * density, card)
        // The title baseline sits 6dp above the centre and the hint baseline 18dp below it, both
        // inside the box spanning −32dp to +30dp.
        canvas.drawText(head, cx, cy - 6f * density, title)
        canvas.drawText(body, cx, cy + 18f * density, hint)
    }
}
