/*
 * Frames a panel with a rounded, bordered surface holding caller content, a 52dp bottom bar with a
 * centred handle pill and up to two buttons, an optional corner resize grip, and pointer dots
 * drawn over everything. The same cursor state is both painted as dots and provided through
 * LocalXrPointers. Composables inside content can then call rememberXrPointed to learn whether any
 * pointer falls inside their own window bounds.
 */
package com.taldevik.launcher.session.xr

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.Pair

/**
 * A getter, so each read goes back to Icons.Outlined.Remove rather than holding a stored value.
 */
val XrCollapseIcon: ImageVector get() = Icons.Outlined.Remove

/**
 * The cursor state holds pointer positions in pixels and may be empty, in which case no dots are
 * drawn. Only the first two entries of buttons are shown.
 */
@Composable
fun XrPanelChrome(
    cursor: State<List<Pair<Float, Float>>>,
    buttons: List<XrPanelButton>,
    showResizeGrip: Boolean,
    content: @Composable () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val shape = RoundedCornerShape(18.dp)
    // The clip comes before the background so the fill follows the 18dp corners, and the border
    // reuses the same shape to trace that edge.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clip(shape)
            .background(colors.background)
            .border(1.dp, Color(0x33FFFFFF), shape),
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // weight(1f) gives content all the height left after the fixed 52dp bar. There is no
            // bottom padding because the bar sits directly below.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(start = 10.dp, top = 10.dp, end = 10.dp),
            ) {
                // Publishes the cursor state so descendants using rememberXrPointed read the same
                // pointer list that is drawn below.
                CompositionLocalProvider(LocalXrPointers provides cursor) {
                    content()
                }
            }

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp)
                    .background(colors.surfaceVariant.copy(alpha = 0.60f)),
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    modifier = Modifier
                        .width(72.dp)
                        .height(6.dp)
                        .clip(CircleShape)
                        .background(colors.onSurface.copy(alpha = 0.35f)),
                )
                // The Box stacks its children, so this fixed 150dp row sits at the start edge on
                // top of the centred pill rather than pushing it aside.
                if (buttons.isNotEmpty()) {
                    Row(
                        modifier = Modifier
                            .align(Alignment.CenterStart)
                            .width(150.dp)
                            .padding(start = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Any buttons beyond two are dropped. An icon takes precedence over text,
                        // and the label then serves as the icon's content description.
                        buttons.take(2).forEach { b ->
                            if (b.icon != null) {
                                IconButton(
                                    onClick = b.onClick,
                                    modifier = Modifier.size(44.dp),
                                ) { Icon(b.icon, b.label, tint = colors.onSurface) }
                            } else {
                                TextButton(
                                    onClick = b.onClick,
                                    modifier = Modifier.height(40.dp),
                                    contentPadding = PaddingValues(horizontal = 10.dp),
                                ) {
                                    Text(
                                        text = b.label,
                                        color = colors.onSurface,
                                        fontSize = 14.sp,
                                        fontWeight = FontWeight.SemiBold,
                                        maxLines = 1,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        if (showResizeGrip) {
            Canvas(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(6.dp)
                    .size(28.dp),
            ) {
                val stroke = Stroke(width = 3.dp.toPx())
                for (i in 1..3) {
                    // The offsets step in quarters of the canvas width. With an 84px canvas, o is
                    // 21, 42 and 63, giving three parallel diagonals from the right edge to the
                    // bottom edge that grow longer away from the corner.
                    val o = size.width * i / 4f
                    drawLine(
                        color = Color(0x99FFFFFF),
                        start = Offset(size.width, o),
                        end = Offset(o, size.height),
                        strokeWidth = stroke.width,
                    )
                }
            }
        }

        // The density is read during composition because LocalDensity is a composition local, and
        // it is then captured for use in the draw lambda.
        val density = LocalDensity.current
        // Declared last in the outer Box, so the dots paint over the content, the bar and the
        // grip.
        Canvas(modifier = Modifier.fillMaxSize()) {
            val r = with(density) { 7.dp.toPx() }
            // Each pointer gets a blue filled circle of radius 7dp outlined by a 2dp white ring,
            // centred on the pixel position.
            cursor.value.forEach { (px, py) ->
                drawCircle(Color(0xCC1E9EFF), radius = r, center = Offset(px, py))
                drawCircle(Color.White, radius = r, center = Offset(px, py), style = Stroke(width = with(density) { 2.dp.toPx() }))
            }
        }
    }
}

/**
 * The default is null, so rememberXrPointed used outside XrPanelChrome sees no pointers and
 * reports false.
 */
val LocalXrPointers = staticCompositionLocalOf<State<List<Pair<Float, Float>>>?> { null }

/**
 * The caller must attach the returned modifier; until it is placed, rect stays Rect.Zero, which
 * contains no point, so the state stays false.
 */
@Composable
fun rememberXrPointed(): Pair<Modifier, State<Boolean>> {
    val pointers = LocalXrPointers.current
    val rect = remember { mutableStateOf(Rect.Zero) }
    // Keyed on pointers so a newly provided state rebuilds the derivation. derivedStateOf re-reads
    // both the pointer list and rect, and notifies readers only when the Boolean changes.
    val pointed = remember(pointers) {
        derivedStateOf {
            val points = pointers?.value.orEmpty()
            // Rect.contains includes the left and top edges but excludes the right and bottom. For
            // bounds (0,0,100,50), (0,10) counts but (100,10) does not.
            points.any { (px, py) -> rect.value.contains(Offset(px, py)) }
        }
    }
    // Runs after each placement, so the bounds follow the element as it moves or resizes.
    val modifier = Modifier.onGloballyPositioned { rect.value = it.boundsInWindow() }
    return modifier to pointed
}
