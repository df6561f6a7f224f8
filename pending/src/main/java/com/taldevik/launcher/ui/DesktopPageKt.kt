package com.taldevik.launcher.ui

import android.os.Build
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

@Composable
private fun DesktopCard(
    tag: String,
    title: String,
    subtitle: String,
    model: Any?,
    icon: ImageVector = Icons.Outlined.Apps,
    first: Boolean = false,
    label: String? = null,
    progress: Int? = null,
    primary: Boolean = false,
    tint: Color? = null,
    onOpen: (Rect) -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    val palette = LocalPalette.current
    val src = remember { MutableInteractionSource() }
    val hot = rememberHot(src)
    // Pressed wins over hover, so a hovered card being pressed shrinks to 0.96 rather than growing
    // to 1.03.
    val scale by animateFloatAsState(
        if (src.collectIsPressedAsState().value) 0.96f else if (hot) 1.03f else 1f,
        Motion.sp(0.5f, 1500f),
        label = "deskCard",
    )
    val shape = RoundedCornerShape(16.dp)
    // last on-screen bounds of the thumbnail, handed to onOpen
    var bounds by remember { mutableStateOf<Rect?>(null) }
    val narrow = LocalNarrowPane.current
    val cardW = if (narrow) 116.dp else 132.dp
    // The thumbnail keeps a fixed aspect: 132dp wide gives about 81.8dp tall, and 116dp gives
    // about 71.9dp.
    val thumbH = cardW * 0.62f
    // An explicit tint wins over primary; the 25% alpha keeps the fill behind the art muted.
    val genericBg = when {
        tint != null -> tint.copy(alpha = 0.25f)
        primary -> palette.signal.copy(alpha = 0.12f)
        else -> scheme.surfaceVariant
    }
    // Clip comes before background so the fill follows the rounded corners, and the scale layer
    // sits outside the clip so the whole rounded card scales together.
    val cardBase = Modifier.width(cardW)
        .paneItem("tile:desktop:$tag")
        .then(if (first) Modifier.firstTile() else Modifier)
        .graphicsLayer { scaleX = scale; scaleY = scale }
        .clip(shape)
        .background(if (hot) palette.signal.copy(alpha = 0.10f) else scheme.surface)
        .glideBorder(hot, shape, palette.signal, palette.line)
        .hoverable(src)                            // pointer hover
        .clickable(
            interactionSource = src,
            indication = LocalIndication.current,
            role = Role.Button,
            onClick = { onOpen(bounds ?: Rect.Zero) },
        )
        .controllerConfirm {
            // This shares the click path, so before the first layout pass both hand onOpen
            // Rect.Zero instead of real bounds.
            onOpen(bounds ?: Rect.Zero)
        }
        .semantics(mergeDescendants = false) { contentDescription = title }
    Column(cardBase, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Bounds are captured here, before the clip, so onOpen receives the thumbnail's rectangle
        // in root coordinates rather than the whole card's.
        Box(
            Modifier.fillMaxWidth().height(thumbH)
                .onGloballyPositioned { bounds = it.boundsInRoot() }
                .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                .background(genericBg),
            contentAlignment = Alignment.Center,
        ) {
            // The model's type picks the art: an Int is treated as a drawable resource id, null
            // falls back to the vector icon, and anything else is handed to Coil to load.
            when (model) {
                is Int -> {
                    // Bundled resource art: frost the SAME image behind it,
                    // then draw the crisp icon on top.
                    Image(
                        painterResource(model),
                        null,
                        modifier = Modifier.fillMaxSize()
                            .graphicsLayer { scaleX = 1.8f; scaleY = 1.8f; alpha = 0.5f }
                            .then(if (Build.VERSION.SDK_INT >= 31) Modifier.blur(18.dp) else Modifier),
                        contentScale = ContentScale.Crop,
                    )
                    // The dark scrim dims the frosted copy so the foreground image reads clearly.
                    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f)))
                    // The crisp image is 60% of the thumbnail height, about 49dp on a 132dp card.
                    Image(painterResource(model), null, Modifier.size(thumbH * 0.6f))
                }
                null -> Icon(
                    icon,
                    null,
                    Modifier.size(thumbH * 0.42f),
                    tint = tint ?: if (primary) palette.signal else scheme.onSurfaceVariant,
                )
                else -> {
                    // This uses the same layering as the resource branch. Blur only applies on API
                    // 31 and up, so older devices show the enlarged half-transparent copy
                    // unblurred under the scrim.
                    AsyncImage(
                        model,
                        null,
                        modifier = Modifier.fillMaxSize()
                            .graphicsLayer { scaleX = 1.8f; scaleY = 1.8f; alpha = 0.5f }
                            .then(if (Build.VERSION.SDK_INT >= 31) Modifier.blur(18.dp) else Modifier),
                        contentScale = ContentScale.Crop,
                    )
                    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f)))
                    // Fit keeps the whole foreground image visible, while the backdrop uses Crop
                    // to fill the box.
                    AsyncImage(model, null, Modifier.size(thumbH * 0.6f), contentScale = ContentScale.Fit)
                }
            }
            // progress ring or label badge
            Box(Modifier.align(Alignment.TopEnd).padding(6.dp)) {
                // A progress value takes precedence, so the label is hidden while progress is
                // non-null.
                if (progress != null) {
                    Box(
                        Modifier.clip(RoundedCornerShape(99.dp))
                            .background(Color.Black.copy(alpha = 0.55f))
                            .padding(4.dp),
                    ) {
                        // A negative progress shows an indeterminate spinner; otherwise the value
                        // is read as a percentage, so 40 fills 0.4 of the ring.
                        if (progress >= 0) CircularProgressIndicator(
                            { progress / 100f },
                            Modifier.size(16.dp),
                            color = palette.signal,
                            strokeWidth = 2.dp,
                            trackColor = palette.signal.copy(alpha = 0.25f),
                        ) else CircularProgressIndicator(
                            Modifier.size(16.dp),
                            color = palette.signal,
                            strokeWidth = 2.dp,
                        )
                    }
                } else if (label != null) {
                    Text(
                        label,
                        Modifier.clip(RoundedCornerShape(99.dp)).background(palette.signal)
                            .padding(horizontal = 8.dp, vertical = 2.dp),
                        color = palette.onSignal,
                        fontSize = 11.sp, fontWeight = FontWeight.Bold,
                        maxLines = 1,
                    )
                }
            }
        }
        Column(Modifier.fillMaxWidth().padding(start = 10.dp, top = 8.dp, end = 10.dp, bottom = 10.dp)) {
            Text(
                title,
                color = scheme.onBackground, fontSize = 13.5.sp,
                fontWeight = FontWeight.SemiBold, lineHeight = 17.sp,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            // minLines = 2 reserves two lines even for short subtitles, so only the title's line
            // count changes the card's height.
            Text(
                subtitle, Modifier.padding(top = 3.dp),
                color = scheme.onSurfaceVariant, fontSize = 12.sp, lineHeight = 15.sp,
                maxLines = 2, minLines = 2, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
