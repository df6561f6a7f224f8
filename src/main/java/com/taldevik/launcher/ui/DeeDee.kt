/*
 * Draws an animated pet onto a Compose Canvas, with its pose, colours and overlays chosen by a
 * PetState. DeeDee turns frame timestamps into elapsed seconds and fits a 400x360 rig space into
 * the canvas. rig then works out the shadow, body offset, squash and alarm tint for the state and
 * draws legs, body, terminal, arms and head inside one body transform, then draws the overlays
 * outside it. Every moving value comes from loop, which maps seconds to a 0..1 phase, passed to
 * track, which eases between keyframes. Draw order matters because each later call paints over the
 * earlier ones.
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer

private val White = Color(0xFFFFFFFF)

private val Blue = Color(0xFF1A9FFF)

private val Ink = Color(0xFF0E141B)

private val Amber = Color(0xFFFFB627)

private val Red = Color(0xFFFF5A5F)

private val Slate = Color(0xFF3A4A5A)

private val Term = Color(0xFF26303B)

private val TermLine = Color(0xFF8FA3B6)

private val EaseInOut = CubicBezierEasing(0.42f, 0f, 0.58f, 1f)
private val EaseOut = CubicBezierEasing(0f, 0f, 0.58f, 1f)
private val Hop = CubicBezierEasing(0.3f, 0f, 0.4f, 1f)
private val Pop = CubicBezierEasing(0.3f, 1.6f, 0.5f, 1f) // overshoots past 1

private val Linear = Easing { it }
private val Step = Easing { 0f } // holds each segment's start value, jumps at the end of the segment

/**
 * The DeeDee head mark: a pill with a round hole and two notches (top and
 * bottom) carved out of it. Native coordinates: x -32..176, y 0..224.
 */
private val headMark: Path by lazy {
    // Flat left edge at x = -31.98; the right end is a rounded cap made of two cubics that meet at
    // the widest point (175.93, 111.86).
    val pill = Path().apply {
        moveTo(-31.98f, 0f)
        lineTo(63.97f, 0f)
        cubicTo(125.81f, 0f, 175.93f, 50.08f, 175.93f, 111.86f)
        cubicTo(175.93f, 173.64f, 125.81f, 223.72f, 63.97f, 223.72f)
        lineTo(-31.98f, 223.72f)
        close()
    }
    // The top notch (y 0..45) and the bottom notch (y 178.72..223.72) both reach into the hole,
    // whose y range is 40.05..183.67, so the ring is cut open at the top and at the bottom.
    val carved = Path().apply {
        addOval(Rect(center = Offset(63.98f, 111.86f), radius = 71.81f))
        addRect(Rect(56.055f, 0f, 71.885f, 45f))
        addRect(Rect(56.055f, 178.72f, 71.885f, 223.72f))
    }
    // Built once on first use through lazy, then reused on every frame.
    Path.combine(PathOperation.Difference, pill, carved)
}

// Sparks shown in the done state, each paired with its star path.
private val sparks = listOf(
    Spark(90f, 120f, 14f, White, 0.0f), Spark(318f, 110f, 12f, Blue, 0.4f),
    Spark(104f, 210f, 9f, Blue, 0.8f), Spark(312f, 200f, 10f, White, 0.4f),
    Spark(250f, 40f, 8f, White, 0.0f),
).map { it to star(it.x, it.y, it.size) }

// Phase of [t] within [period], in 0..1; [lead] shifts the phase for
// staggered elements.
private fun loop(t: Float, period: Float, lead: Float = 0f): Float {
    // Kotlin's % keeps the sign of the dividend, so the negative leads used for the z's give a
    // negative phase, which the next line wraps. Example: t = 0.5, period 4, lead -1.3 gives -0.8,
    // then 3.2, then 0.8.
    val phase = (t + lead) % period
    return (if (phase < 0f) phase + period else phase) / period
}

// Piecewise keyframe track: [stops] are (time, value) pairs, and every
// segment is eased with [easing].
private fun track(p: Float, easing: Easing, vararg stops: Float): Float {
    // Stops alternate time and value, with times ascending from one segment to the next; before
    // the first time, the first value holds.
    if (p <= stops[0]) return stops[1]
    var i = 0
    while (i + 2 < stops.size) {
        val from = stops[i]
        val to = stops[i + 2]
        if (p <= to) {
            // Equal times make a zero-length segment that jumps straight to its end value. Example
            // with Linear: p = 0.25 on stops 0,0, .5,-6, 1,0 falls in the first segment, span 0.5,
            // value -3.
            val span = if (to > from) (p - from) / (to - from) else 1f
            return stops[i + 1] + (stops[i + 3] - stops[i + 1]) * easing.transform(span)
        }
        i += 2
    }
    // Past the last time the array's final element, which is a value, holds.
    return stops.last()
}

/**
 * Channel-wise linear blend: k = 0 gives a and k = 1 gives b; callers pass alarm, which their
 * tracks keep within 0..1.
 */
private fun mix(a: Color, b: Color, k: Float): Color =
    Color(
        red = a.red + (b.red - a.red) * k,
        green = a.green + (b.green - a.green) * k,
        blue = a.blue + (b.blue - a.blue) * k,
        alpha = a.alpha + (b.alpha - a.alpha) * k,
    )

// A four-pointed star centred on (x, y), reaching [size] out in each direction.
private fun star(x: Float, y: Float, size: Float) = Path().apply {
    // Every curve uses the centre as its control point, so the sides bow inward between the four
    // tips.
    moveTo(x, y - size)
    quadraticBezierTo(x, y, x + size, y)
    quadraticBezierTo(x, y, x, y + size)
    quadraticBezierTo(x, y, x - size, y)
    quadraticBezierTo(x, y, x, y - size)
    close()
}

/**
 * DeeDee, the animated pet, drawn in [state] and fitted into the canvas.
 */
@Composable
fun DeeDee(
    state: PetState,
    modifier: Modifier,
    /**
     * The region of the 400x360 rig space that is fitted into the canvas.
     */
    rect: Rect = Rect(35f, 15f, 365f, 345f),
) {
    // Seconds since the first frame.
    val time by produceState(0f) {
        // The first frame's timestamp is the zero point, so time reads 0 on the first frame; the
        // loop runs until produceState's coroutine is cancelled when DeeDee leaves composition.
        val t0 = withFrameNanos { it }
        while (true) withFrameNanos { value = (it - t0) / 1_000_000_000f }
    }
    // Lays out the "?" and "z" glyphs drawn by extras().
    val measurer = rememberTextMeasurer()
    Canvas(modifier) {
        // The smaller ratio keeps the whole rect visible without distortion. For example, a
        // 660x330 canvas with the default 330x330 rect gives scale 1 and 165 px of margin on each
        // side.
        val scale = minOf(size.width / rect.width, size.height / rect.height)
        withTransform({
            translate(
                (size.width - rect.width * scale) / 2,
                (size.height - rect.height * scale) / 2,
            )
            scale(scale, scale, Offset.Zero)
            // The rect's top-left corner lands on the centred origin.
            translate(-rect.left, -rect.top)
        }) { rig(state, time, measurer) }
    }
}

/** One frame of the rig, in 400x360 rig space. */
private fun DrawScope.rig(state: PetState, t: Float, measurer: TextMeasurer) {
    // Floor shadow: stretches and fades with the hop.
    val shadowScaleX: Float
    val shadowAlpha: Float
    when (state) {
        PetState.IDLE -> {
            // Idle: the shadow narrows to 0.9 while the body rises at mid-loop, matching the 3 s
            // bob below.
            shadowScaleX = track(loop(t, 3f), EaseInOut, 0f, 1f, .5f, .9f, 1f, 1f)
            shadowAlpha = .4f
        }
        PetState.DONE -> {
            val p = loop(t, 1.2f)
            // Done hop over 1.2 s: the shadow holds until 0.15, narrows to 0.7 and fades to 0.2 at
            // the 0.45 peak, and is back by 0.75.
            shadowScaleX = track(p, Hop, 0f, 1f, .15f, 1f, .45f, .7f, .75f, 1f, 1f, 1f)
            shadowAlpha = track(p, Hop, 0f, .4f, .15f, .4f, .45f, .2f, .75f, .4f, 1f, .4f)
        }
        else -> {
            shadowAlpha = .4f
            shadowScaleX = 1f
        }
    }
    // Scaling about (200, 336), the oval's centre, keeps the shadow centred under the feet as it
    // narrows.
    withTransform({ scale(shadowScaleX, 1f, Offset(200f, 336f)) }) {
        drawOval(Color.Black.copy(alpha = shadowAlpha), topLeft = Offset(130f, 327f), size = Size(140f, 18f))
    }

    // Whole-body motion: an offset plus a squash about the feet.
    val tx: Float
    val ty: Float
    val sx: Float
    val sy: Float
    when (state) {
        PetState.IDLE -> {
            ty = track(loop(t, 3f), EaseInOut, 0f, 0f, .5f, -6f, 1f, 0f)
            sy = 1f
            sx = 1f
            tx = 0f
        }
        PetState.DONE -> {
            val p = loop(t, 1.2f)
            // The rise to -30 peaks at 0.45 and lands at 0.75. Each track starts and ends on the
            // same value, so the loop wraps without a jump.
            ty = track(p, Hop, 0f, 0f, .15f, 0f, .45f, -30f, .75f, 0f, 1f, 0f)
            // Landing squash: sx 1.04 and sy 0.95 at 0.85, easing back to the 1.03/0.96 start
            // pose.
            sx = track(p, Hop, 0f, 1.03f, .15f, 1f, .75f, 1f, .85f, 1.04f, 1f, 1.03f)
            sy = track(p, Hop, 0f, .96f, .15f, 1f, .75f, 1f, .85f, .95f, 1f, .96f)
            tx = 0f
        }
        PetState.WORKING -> {
            ty = track(loop(t, 1.6f), EaseInOut, 0f, 0f, .5f, -2f, 1f, 0f)
            sy = 1f
            sx = 1f
            tx = 0f
        }
        PetState.QUESTION -> {
            ty = track(loop(t, 2.4f), EaseInOut, 0f, 0f, .5f, -4f, 1f, 0f)
            sy = 1f
            sx = 1f
            tx = 0f
        }
        PetState.ERROR -> {
            // The shake occupies the first 30% of the 2 s loop (0.6 s), with swings shrinking from
            // ±7 to ±2, then holds still.
            tx = track(
                loop(t, 2f), EaseInOut,
                0f, 0f, .04f, -7f, .08f, 7f, .12f, -5f, .16f, 5f, .2f, -2f,
                .24f, 2f, .3f, 0f, 1f, 0f,
            )
            ty = 0f
            sy = 1f
            sx = 1f
        }
        PetState.SLEEP -> {
            // Slow breathing.
            val p = loop(t, 4f)
            sx = track(p, EaseInOut, 0f, 1f, .5f, 1.02f, 1f, 1f)
            sy = track(p, EaseInOut, 0f, 1f, .5f, .97f, 1f, 1f)
            tx = 0f
            ty = 0f
        }
    }
    // Blend towards red while the error shake plays.
    val alarm = if (state == PetState.ERROR) {
        // Rises by 0.04, stays full until 0.24 and fades out by 0.3, the same window as the shake.
        track(loop(t, 2f), EaseInOut, 0f, 0f, .04f, 1f, .24f, 1f, .3f, 0f, 1f, 0f)
    } else {
        0f
    }
    withTransform({
        translate(tx, ty)
        // The pivot sits at the bottom of the paws (305 + 12 = 317), so squash and breathing keep
        // the feet on the floor line.
        scale(sx, sy, Offset(200f, 317f))
    }) {
        legs()
        body(state, t, alarm)
        if (state == PetState.WORKING) terminal(t)
        arms(state, t)
        head(state, t, alarm)
    }

    // Overlays sit outside the body transform, so bubbles and sparks do not bob or squash with the
    // body.
    extras(state, t, measurer)
}

// ── Shared body ───────────────────────────────────────────────────

private operator fun FloatArray.component5(): Float = this[4]

private fun DrawScope.legs() {
    // Each array is x, y, width, height and corner radius, in that order.
    for ((x, y, w, h, r) in listOf(
        floatArrayOf(166f, 283f, 18f, 30f, 8f), floatArrayOf(216f, 283f, 18f, 30f, 8f), // upper
        floatArrayOf(158f, 305f, 30f, 12f, 6f), floatArrayOf(212f, 305f, 30f, 12f, 6f), // paws
    )) drawRoundRect(White, Offset(x, y), Size(w, h), CornerRadius(r))
}

private fun DrawScope.body(state: PetState, t: Float, alarm: Float) {
    // Neck and torso.
    drawRect(White, Offset(194f, 200f), Size(12f, 20f))
    drawRoundRect(White, Offset(148f, 215f), Size(104f, 72f), CornerRadius(22f))
    // Chest light: pulses while working and sleeping, turns red with the alarm.
    val k = when (state) {
        // k is the light's alpha: working pulses 1→0.5→1 every 0.8 s, and sleep breathes 0.35→0.8
        // over the 4 s breathing loop.
        PetState.WORKING -> track(loop(t, 0.8f), EaseInOut, 0f, 1f, .5f, .5f, 1f, 1f)
        PetState.SLEEP -> track(loop(t, 4f), EaseInOut, 0f, .35f, .5f, .8f, 1f, .35f)
        else -> 1f
    }
    drawCircle(mix(Blue, Red, alarm).copy(alpha = k), 11f, Offset(200f, 251f))
}

private fun DrawScope.terminal(t: Float) {
    // The fill is drawn first and the blue outline over the same rect.
    drawRoundRect(Term, Offset(150f, 256f), Size(100f, 40f), CornerRadius(8f))
    drawRoundRect(Blue, Offset(150f, 256f), Size(100f, 40f), CornerRadius(8f), style = Stroke(3f))
    drawRoundRect(Blue, Offset(160f, 266f), Size(44f, 5f), CornerRadius(2.5f))
    val k = loop(t, 1.6f)
    // The second line grows from its left edge (x = 160) from 10% to full width over the first 70%
    // of 1.6 s, then holds until the loop restarts.
    withTransform({ scale(track(k, EaseOut, 0f, .1f, .7f, 1f, 1f, 1f), 1f, Offset(160f, 278f)) }) {
        drawRoundRect(TermLine, Offset(160f, 276f), Size(60f, 5f), CornerRadius(2.5f))
    }
    // Blinking cursor.
    drawRoundRect(
        White.copy(alpha = track(loop(t, 0.7f), Step, 0f, 1f, .5f, .2f, 1f, .2f)),
        Offset(224f, 276f), Size(10f, 5f), CornerRadius(2f),
    )
}

// A limb: a quad curve from the shoulder plus the white paw circle, swung
// about the shoulder (positive = clockwise).
private fun DrawScope.arm(shoulder: Offset, control: Offset, hand: Offset, deg: Float) {
    // Rotating about the shoulder swings the curve and the paw together; the paw circle is drawn
    // last and covers the stroke's end.
    withTransform({ rotate(deg, shoulder) }) {
        drawPath(
            Path().apply {
                moveTo(shoulder.x, shoulder.y)
                quadraticBezierTo(control.x, control.y, hand.x, hand.y)
            },
            White, style = Stroke(10f, cap = StrokeCap.Round),
        )
        drawCircle(White, radius = 9f, center = hand)
    }
}

private fun DrawScope.arms(state: PetState, t: Float) {
    val leftShoulder = Offset(151f, 236f)
    val rightShoulder = Offset(249f, 236f)
    when (state) {
        PetState.IDLE -> {
            // Both arms get the same angle, so they turn the same way and the body sways.
            val a = track(loop(t, 3f), EaseInOut, 0f, 0f, .5f, 4f, 1f, 0f)
            arm(leftShoulder, Offset(127f, 246f), Offset(123f, 276f), a)
            arm(rightShoulder, Offset(273f, 246f), Offset(277f, 276f), a)
        }
        PetState.DONE -> {
            val p = loop(t, 1.2f)
            // Raised arms with opposite angles swing outward and back in mirror image at the peak
            // of the hop (0.45).
            arm(leftShoulder, Offset(121f, 230f), Offset(115f, 196f), track(p, EaseInOut, 0f, 0f, .45f, 12f, 1f, 0f))
            arm(rightShoulder, Offset(279f, 230f), Offset(285f, 196f), track(p, EaseInOut, 0f, 0f, .45f, -12f, 1f, 0f))
        }
        PetState.WORKING -> {
            // Typing on the terminal.
            val p = loop(t, 0.32f)
            // In the fast 0.32 s cycle the left arm moves toward negative angles and the right
            // toward positive ones, so the hands alternate over the terminal.
            arm(leftShoulder, Offset(133f, 258f), Offset(157f, 270f), track(p, EaseInOut, 0f, 0f, .5f, -6f, 1f, 0f))
            arm(rightShoulder, Offset(267f, 258f), Offset(243f, 270f), track(p, EaseInOut, 0f, -5f, .5f, 1f, 1f, -5f))
        }
        PetState.QUESTION -> {
            arm(leftShoulder, Offset(127f, 246f), Offset(123f, 276f), 0f) // the calm side holds still
            arm(
                rightShoulder, Offset(279f, 230f), Offset(287f, 198f),
                track(loop(t, 0.9f), EaseInOut, 0f, -8f, .5f, 14f, 1f, -8f),
            )
        }
        PetState.ERROR, PetState.SLEEP -> {
            // Shoulders are 2 units lower than in the other poses and the hands hang straight
            // down.
            arm(Offset(151f, 238f), Offset(137f, 254f), Offset(135f, 284f), 0f) // hang
            arm(Offset(249f, 238f), Offset(263f, 254f), Offset(265f, 284f), 0f)
        }
    }
}

// The head: antenna, the head mark with its face disc, the eye and, while
// working, the spinner; the whole head tilts about the neck.
private fun DrawScope.head(state: PetState, t: Float, alarm: Float) {
    val tilt = when (state) {
        // Question: tilts between -9° and -5° over 2.4 s, the same period as the body bob.
        PetState.QUESTION -> track(loop(t, 2.4f), EaseInOut, 0f, -9f, .5f, -5f, 1f, -9f)
        PetState.SLEEP -> 6f
        else -> 0f
    }
    withTransform({
        // The pivot is the top of the torso, where the neck meets it.
        rotate(tilt, Offset(200f, 215f))
        // Sleep's +6 nod.
        if (state == PetState.SLEEP) translate(0f, 6f)
    }) {
        antenna(state, t)

        // Mark: the head mark lives in 0.62-scaled coordinates.
        withTransform({
            // Maps the mark's hole centre (about 64, 111.86) to (200, 150) at 0.62 scale, so the
            // 223.72-tall mark becomes about 139 units tall.
            translate(200f, 150f)
            scale(.62f, .62f, Offset.Zero)
            translate(-64f, -111.86f)
        }) {
            drawPath(headMark, White)
            // A radius of 55.98 inside the 71.81 hole leaves a gap of about 15.8 mark units, or
            // about 9.8 rig units.
            drawCircle(
                mix(Blue, Red, alarm).copy(
                    alpha = when (state) {
                        PetState.SLEEP -> 0.6f
                        else -> 1f
                    },
                ),
                radius = 55.98f,
                center = Offset(63.98f, 111.86f),
            )
        }

        eye(state, t)

        if (state == PetState.WORKING) {
            // A blue arc spins clockwise around the eye.
            val spin = loop(t, 1.1f) * 360f
            withTransform({ rotate(spin, Offset(200f, 150f)) }) {
                drawArc(
                    Blue,
                    startAngle = 0f, sweepAngle = 66.55571f, useCenter = false,
                    topLeft = Offset(160.4f, 110.4f), size = Size(79.2f, 79.2f),
                    style = Stroke(5f, cap = StrokeCap.Round),
                )
            }
        }
    }
}

// The antenna leans in error and sleep; the knob's colour, alpha and size
// follow the state.
private fun DrawScope.antenna(state: PetState, t: Float) {
    val tilt = when (state) {
        PetState.ERROR -> 22f
        PetState.SLEEP -> -28f
        else -> 0f
    }
    // The pivot is the base of the stick, so the lean carries the knob with it.
    withTransform({ rotate(tilt, Offset(200f, 100f)) }) {
        drawLine(White, Offset(200f, 100f), Offset(200f, 52f), strokeWidth = 7f, cap = StrokeCap.Round)
        val (color, alpha, radius) = when (state) {
            PetState.IDLE -> Triple(Blue, track(loop(t, 3f), EaseInOut, 0f, 1f, .5f, .45f, 1f, 1f), 10f)
            PetState.DONE -> Triple(Blue, 1f, 10f)
            // Step blink: fully on for the first half of every 0.5 s, at 0.2 for the rest; error
            // uses the same pattern over 1 s.
            PetState.WORKING -> Triple(Blue, track(loop(t, 0.5f), Step, 0f, 1f, .5f, .2f, 1f, .2f), 10f)
            PetState.QUESTION -> {
                val p = loop(t, 1f)
                // Alpha and radius share one phase, so the knob dims exactly as it swells to 13.
                Triple(Amber, track(p, EaseInOut, 0f, 1f, .5f, .5f, 1f, 1f), track(p, EaseInOut, 0f, 10f, .5f, 13f, 1f, 10f))
            }
            PetState.ERROR -> Triple(Red, track(loop(t, 1f), Step, 0f, 1f, .5f, .25f, 1f, .25f), 10f)
            PetState.SLEEP -> Triple(Slate, 1f, 10f)
        }
        // The knob centre sits 7 units above the stick's top end at y = 52.
        drawCircle(color.copy(alpha = alpha), radius, Offset(200f, 45f))
    }
}

// The eye: a happy arc when done, a cross on error, a closed lid while
// sleeping; otherwise a round eye that blinks and looks around.
private fun DrawScope.eye(state: PetState, t: Float) {
    when (state) {
        PetState.DONE -> {
            val path = Path().apply {
                // The control point lies above the endpoints, so the stroke arches upward.
                moveTo(186f, 156f)
                quadraticBezierTo(203f, 136f, 220f, 156f)
            }
            drawPath(path, Ink, style = Stroke(7f, cap = StrokeCap.Round))
        }
        PetState.ERROR -> {
            // Two diagonals of a 22-unit square centred on (204, 150) form the cross.
            drawLine(Ink, Offset(193f, 139f), Offset(215f, 161f), strokeWidth = 6f, cap = StrokeCap.Round)
            drawLine(Ink, Offset(215f, 139f), Offset(193f, 161f), strokeWidth = 6f, cap = StrokeCap.Round)
        }
        PetState.SLEEP -> {
            val path = Path().apply {
                moveTo(186f, 152f)
                // The control point lies below the endpoints, so the lid curves downward.
                quadraticBezierTo(203f, 162f, 220f, 152f)
            }
            drawPath(path, Ink, style = Stroke(6f, cap = StrokeCap.Round))
        }
        else -> {
            val blink = if (state == PetState.IDLE) {
                // The eye is open until 0.44 of 4.5 s, squeezes to 10% height at 0.47 and reopens
                // by 0.5, a blink of about 0.27 s.
                track(loop(t, 4.5f), EaseInOut, 0f, 1f, .44f, 1f, .47f, .1f, .5f, 1f, 1f, 1f)
            } else {
                1f
            }
            val (lookX, lookY) = when (state) {
                // Over 9 s: centred, glance left to -7, hold, then right to 5, hold, then back to
                // centre.
                PetState.IDLE -> track(
                    loop(t, 9f), EaseInOut,
                    0f, 0f, .3f, 0f, .36f, -7f, .52f, -7f, .58f, 5f, .8f, 5f, .86f, 0f, 1f, 0f,
                ) to 0f
                PetState.WORKING -> track(loop(t, 1.6f), EaseInOut, 0f, -7f, .5f, 6f, 1f, -7f) to 0f
                else -> 5f to -5f
            }
            // Scale is the outer transform, so the blink squashes about the un-shifted eye centre,
            // and the look offset is applied inside it.
            withTransform({ scale(1f, blink, Offset(204f, 149f)) }) {
                translate(lookX, lookY) {
                    drawCircle(Ink, radius = 16f, center = Offset(204f, 149f))
                    // The highlights are drawn inside the same translate, so they follow the
                    // pupil.
                    drawCircle(White, radius = 5f, center = Offset(210f, 143f))
                    drawCircle(White.copy(alpha = 0.7f), radius = 2.2f, center = Offset(199f, 155f))
                }
            }
        }
    }
}

private fun DrawScope.speechTail(color: Color) {
    // Shared by both speech bubbles.
    drawPath(
        Path().apply { moveTo(264f, 82f); lineTo(254f, 100f); lineTo(278f, 86f); close() },
        color,
    )
}

// ── Overlays ──────────────────────────────────────────────────────

private fun DrawScope.extras(state: PetState, t: Float, measurer: TextMeasurer) {
    when (state) {
        PetState.DONE -> {
            for ((s, path) in sparks) {
                // Each spark's lead staggers its phase: 0.4 s in the 1.2 s loop is a third of a
                // cycle.
                val p = loop(t, 1.2f, s.lead)
                val scale = track(p, EaseInOut, 0f, 0f, .4f, 1f, .7f, .6f, 1f, 0f)
                val rotation = track(p, EaseInOut, 0f, 0f, .4f, 45f, .7f, 90f, 1f, 0f)
                val a = track(p, EaseInOut, 0f, 0f, .4f, 1f, .7f, .8f, 1f, 0f)
                // Scale is 0 at both ends of the loop, so invisible sparks are skipped.
                if (scale <= 0.01f) continue
                withTransform({
                    rotate(rotation, Offset(s.x, s.y))
                    scale(scale, scale, Offset(s.x, s.y))
                }) {
                    drawPath(path, s.color.copy(alpha = a))
                }
            }
        }
        PetState.QUESTION -> {
            // Pop overshoots, so the opacity is clamped.
            val p = loop(t, 2.4f)
            // Pop's control y of 1.6 makes the grow segment overshoot past full size before
            // settling at 1.
            val k = track(p, Pop, 0f, .4f, .12f, 1f, .88f, 1f, 1f, .9f)
            // Clamping keeps the overshoot from pushing alpha outside 0..1.
            val o = track(p, Pop, 0f, 0f, .12f, 1f, .88f, 1f, 1f, 0f).coerceIn(0f, 1f)
            withTransform({ scale(k, k, Offset(262f, 96f)) }) {
                drawRoundRect(Amber.copy(alpha = o), Offset(254f, 30f), Size(62f, 58f), CornerRadius(18f))
                speechTail(Amber.copy(alpha = o))
                // A bold "?" centred on x = 285, baseline at y = 74.
                val result = measurer.measure(
                    "?",
                    TextStyle(color = Ink.copy(alpha = o), fontSize = 42f.toSp(), fontWeight = FontWeight.Bold),
                )
                // topLeft is the top of the text layout, so subtracting firstBaseline puts the
                // baseline on y = 74.
                drawText(result, topLeft = Offset(285f - result.size.width / 2f, 74f - result.firstBaseline))
            }
        }
        PetState.ERROR -> {
            // The "!" bubble wobbles about its tail.
            val r = track(loop(t, 2f), EaseInOut, 0f, 0f, .06f, -10f, .14f, 8f, .22f, -4f, .3f, 0f, 1f, 0f)
            withTransform({ rotate(r, Offset(262f, 96f)) }) {
                drawRoundRect(Red, Offset(254f, 34f), Size(54f, 54f), CornerRadius(16f))
                speechTail(Red)
                drawRoundRect(White, Offset(277f, 44f), Size(8f, 24f), CornerRadius(4f))
                drawCircle(White, radius = 5f, center = Offset(281f, 77f))
            }
        }
        PetState.SLEEP -> {
            // Three rising "z"s on a shared 4 s loop, staggered by 1.3 s.
            var i = 0
            for ((ox, oy, fs) in listOf(Triple(250f, 96f, 22f), Triple(268f, 74f, 30f), Triple(286f, 52f, 38f))) {
                // The i-th z runs 1.3·i s behind the first. At t = 0 the three phases are 0, 0.675
                // and 0.35.
                val p = loop(t, 4f, i * -1.3f)
                // Fades in over the first 20% of the loop and fades out over the rest.
                val o = track(p, EaseOut, 0f, 0f, .2f, 1f, 1f, 0f)
                // Over one loop each z drifts 24 units right and 38 units up.
                val mx = track(p, EaseOut, 0f, -10f, 1f, 14f)
                val my = track(p, EaseOut, 0f, 16f, 1f, -22f)
                val result = measurer.measure(
                    "z",
                    TextStyle(color = White.copy(alpha = o), fontSize = fs.toSp(), fontWeight = FontWeight.Bold),
                )
                drawText(result, topLeft = Offset(ox + mx, oy + my - result.firstBaseline))
                i++
            }
        }
        else -> {} // IDLE / WORKING draw nothing extra
    }
}
