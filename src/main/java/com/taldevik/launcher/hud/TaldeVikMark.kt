/*
 * Draws the brand mark. The body path is built lazily once, then scaled and translated into a
 * reused copy on each draw. The body is a rounded shape with a circle and two bars cut out, and
 * the orb is filled separately inside that cut. Every draw call shares scaled, matrix and paint.
 */
package com.taldevik.launcher.hud

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path

// TaldeVik brand mark, drawn from fixed path data in a 239.92×223.72 viewport. The source
// geometry is shifted right by -VIEW_X so it starts inside the viewport.
internal object TaldeVikMark {
    const val VIEW_W = 239.92f
    const val VIEW_H = 223.72f
    private const val VIEW_X = -55.98f

    private val body: Path by lazy {
        val p = Path()
        p.moveTo(-31.98f, 0f)
        p.lineTo(63.97f, 0f)
        p.cubicTo(125.81f, 0f, 175.93f, 50.08f, 175.93f, 111.86f)
        p.cubicTo(175.93f, 173.64f, 125.81f, 223.72f, 63.97f, 223.72f)
        p.lineTo(-31.98f, 223.72f)
        p.close()
        val eyes = Path()
        eyes.addCircle(63.98f, 111.86f, 71.81f, Path.Direction.CW)
        eyes.addRect(56.055f, 0f, 71.885f, 45f, Path.Direction.CW)
        eyes.addRect(56.055f, 178.72f, 71.885f, 223.72f, Path.Direction.CW)
        // Subtracting the circle and bars leaves the hollow ring shape with two gaps.
        p.op(eyes, Path.Op.DIFFERENCE)
        // Shifting by +55.98 moves the path's minimum x from -31.98 to 24, the value used by
        // inkLeftFor.
        p.offset(-VIEW_X, 0f)
        p
    }
    // Transformed copy reused across draws.
    private val scaled = Path()
    private val matrix = Matrix()

    // Reused so drawing doesn't allocate a Paint per call.
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

    /** Draw the mark at ([left],[top]) scaled to [height]; [bodyColor] fills the body shape and
     *  [orbColor] the inner circle. */
    fun draw(canvas: Canvas, left: Float, top: Float, height: Float, bodyColor: Int, orbColor: Int) {
        // Scaling is uniform. A height of 44.744 gives s = 0.2.
        val s = height / VIEW_H
        matrix.setScale(s, s)
        // The translate is applied after the scale, so left and top stay in canvas units.
        matrix.postTranslate(left, top)
        this.body.transform(matrix, scaled)
        paint.color = bodyColor
        canvas.drawPath(scaled, paint)
        paint.color = orbColor
        // The orb centre 119.96 equals 63.98 + 55.98 after the offset, and its radius 55.98 is
        // smaller than the cut circle's 71.81, which leaves a gap.
        canvas.drawCircle(left + 119.96f * s, top + 111.86f * s, 55.98f * s, paint)
    }

    fun widthFor(height: Float) = height * VIEW_W / VIEW_H
    fun inkLeftFor(height: Float) = height * 24f / VIEW_H                    // path min x
    /**
     * The maximum x is 175.93 + 55.98 = 231.91, inside VIEW_W.
     */
    fun inkRightFor(height: Float) = height * (175.93f - VIEW_X) / VIEW_H    // path max x
}
