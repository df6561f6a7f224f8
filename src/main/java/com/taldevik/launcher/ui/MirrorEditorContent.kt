/*
 * Builds the body of a BoxWithConstraints that shows a grabbed frame and lets the user drag out a
 * region on it. With no frame it shows nothing until failed is set, then a message and a retry
 * button. With a frame it draws the image at the frame's own aspect ratio, with a canvas on top.
 * The canvas shares the start, end and picked states with detectMirrorDrag: the detector writes
 * them, and the canvas redraws the live or saved rectangle with everything outside it dimmed.
 */
package com.taldevik.launcher.ui

import android.graphics.RectF
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R

internal fun MirrorEditorContent(
    still: MutableState<ImageBitmap?>,
    failed: MutableState<Boolean>,
    attempt: MutableIntState,
    pal: Palette,
    start: MutableState<Offset?>,
    end: MutableState<Offset?>,
    picked: MutableState<RectF?>,
): @Composable BoxWithConstraintsScope.() -> Unit = {
    val bmp = still.value
    if (bmp == null) {
        // No grabbable frame: once grabbing failed, show a reason and a manual retry.
        if (failed.value) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    stringResource(R.string.bottom_mirror_no_frame),
                    modifier = Modifier.padding(24.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 15.sp,
                    textAlign = TextAlign.Center,
                )
                // Clearing failed hides this message at once, and each tap raises attempt by
                // exactly one.
                SecondaryButton(
                    stringResource(R.string.agent_retry),
                    enabled = true,
                    onClick = {
                        failed.value = false
                        attempt.intValue = attempt.intValue + 1
                    },
                )
            }
        }
    } else {
        // A 1080x2400 frame gives a ratio of 0.45, so the box keeps the frame's shape and
        // FillBounds below stretches the image without distorting it.
        val ratio = bmp.width.toFloat() / bmp.height
        Box(
            Modifier
                .aspectRatio(ratio)
                .clip(RoundedCornerShape(8.dp)),
        ) { ->
            Image(
                bitmap = bmp,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds,
            )
            Canvas(
                Modifier.fillMaxSize().pointerInput(Unit) {
                    // Keyed on Unit, the detector is not restarted on recomposition and keeps the
                    // start, end and picked objects it first captured.
                    detectMirrorDrag(start, end, picked)
                },
            ) { ->
                // Live drag rectangle in pixels, else the saved normalized region scaled to the canvas.
                val live = if (start.value != null && end.value != null)
                    // minOf and maxOf order the corners, so a drag up or to the left still yields
                    // a rectangle whose left is at most its right and whose top is at most its
                    // bottom.
                    RectF(
                        minOf(start.value!!.x, end.value!!.x), minOf(start.value!!.y, end.value!!.y),
                        maxOf(start.value!!.x, end.value!!.x), maxOf(start.value!!.y, end.value!!.y),
                    )
                else picked.value?.let {
                    // picked holds fractions of the frame, so a saved region of 0.25 to 0.75 on a
                    // 400x200 canvas becomes (100, 50, 300, 150).
                    RectF(it.left * size.width, it.top * size.height,
                        it.right * size.width, it.bottom * size.height)
                }
                if (live != null) {
                    // Four bands cover the space above, below, left and right of the rectangle and
                    // leave its inside clear. The side bands span only its height, so no area is
                    // dimmed twice.
                    val dim = Color.Black.copy(alpha = 0.5f)
                    drawRect(dim, Offset.Zero, Size(size.width, live.top))
                    drawRect(dim, Offset(0f, live.bottom), Size(size.width, size.height - live.bottom))
                    drawRect(dim, Offset(0f, live.top), Size(live.left, live.height()))
                    drawRect(dim, Offset(live.right, live.top), Size(size.width - live.right, live.height()))
                    // The outline is drawn last, over the dimming, in the palette's signal colour
                    // at a 3 dp stroke.
                    drawRect(pal.signal, Offset(live.left, live.top), Size(live.width(), live.height()),
                        style = Stroke(width = 3.dp.toPx()))
                }
            }
        }
    }
}
