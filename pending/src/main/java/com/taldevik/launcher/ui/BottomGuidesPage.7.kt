package com.taldevik.launcher.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.session.GuideLibrary
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Shows a guide map with its markers, scaled and panned by gestures, with back and delete controls.
@Composable
private fun MapViewer(file: File, onBack: () -> Unit, onDelete: () -> Unit) {
    // Keyed on file, so switching maps resets the bitmap, markers, zoom and pan instead of
    // carrying them over.
    var bitmap by remember(file) { mutableStateOf<ImageBitmap?>(null) }
    val markers = remember(file) { mutableStateOf(GuideLibrary.markers(file)) }
    val scale = remember(file) { mutableFloatStateOf(1f) }
    val panOffset = remember(file) { mutableStateOf(Offset.Zero) }
    // Decoding runs on the IO dispatcher. The effect restarts when the file changes, and the image
    // area stays empty until the bitmap arrives.
    LaunchedEffect(file) { bitmap = withContext(Dispatchers.IO) { loadMapBitmap(file) } }
    val pal = LocalPalette.current
    PanelColumn {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            BackLink(stringResource(R.string.mode_back), true, onClick = onBack)
            Text(
                stringResource(R.string.bottom_guides_marker_hint),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            SecondaryButton(stringResource(R.string.common_delete), isDestructive = true, modifier = Modifier.testTag("guides-map-delete"), onClick = onDelete)
        }
        Box(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(bottom = 6.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(Color.Black)
                .border(1.dp, pal.line, RoundedCornerShape(14.dp))
                .pointerInput(file) { mapViewerGestures(scale, panOffset) },
            contentAlignment = Alignment.Center,
        ) {
            // A local copy lets the null check smart-cast the delegated state value.
            val ib = bitmap
            if (ib != null) {
                // The aspect ratio matches the bitmap, so FillBounds never distorts the image and
                // marker fractions line up with image pixels.
                val imgModifier =
                    Modifier
                        .aspectRatio(ib.width.toFloat() / ib.height)
                        .graphicsLayer(
                            scaleX = scale.floatValue,
                            scaleY = scale.floatValue,
                            translationX = panOffset.value.x,
                            translationY = panOffset.value.y,
                        ).pointerInput(file) {
                            mapViewerPan(scale, panOffset, file, markers)
                        }
                // TopStart gives the Image and Canvas the same origin.
                Box(imgModifier, contentAlignment = Alignment.TopStart) {
                    Image(
                        bitmap = ib,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.FillBounds,
                    )
                    Canvas(Modifier.fillMaxSize()) {
                        // Marker coordinates are fractions of the image size: mx 0.25 on a
                        // 400px-wide image gives cx 100.
                        markers.value.forEach { (mx, my) ->
                            val cx = mx * size.width
                            val cy = my * size.height
                            drawCircle(
                                color = Color.Black.copy(alpha = 0.6f),
                                radius = 9.dp.toPx() / scale.floatValue,
                                center = Offset(cx, cy),
                            )
                            // Drawn after the larger dark circle, this leaves a 3dp dark ring
                            // around each marker.
                            drawCircle(color = pal.signal, radius = 6.dp.toPx() / scale.floatValue, center = Offset(cx, cy))
                        }
                    }
                }
            }
        }
    }
}
