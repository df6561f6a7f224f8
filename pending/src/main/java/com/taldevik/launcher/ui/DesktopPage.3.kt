package com.taldevik.launcher.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.frontend.Library

@Composable
private fun HeroIconButton(
    icon: ImageVector,
    label: String,
    tint: Color?,
    key: String,
    onFlyFrom: (Rect?) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val t = LocalPalette.current
    val interaction = remember { MutableInteractionSource() }
    val focused = rememberHot(interaction)
    val pressed by interaction.collectIsPressedAsState()
    // Pressed wins over focused, so pressing a focused button shrinks it to 0.95.
    val heroScale by animateFloatAsState(
        when {
            pressed -> 0.95f
            focused -> 1.04f
            else -> 1f
        },
        Motion.sp(0.5f, 1500f),
        label = "heroIcon",
    )
    val shape = RoundedCornerShape(12.dp)
    val accent = tint ?: t.signal
    // Last known bounds of the button, handed out as the flight's origin.
    var fromRect by remember { mutableStateOf<Rect?>(null) }
    Box(
        modifier = Modifier
            .size(56.dp)
            .paneItem("btn:$key")
            .onGloballyPositioned { fromRect = it.boundsInRoot() }
            .graphicsLayer {
                scaleX = heroScale
                scaleY = heroScale
            }
            .clip(shape)
            .background(if (focused) accent.copy(alpha = 0.18f) else colors.surface.copy(alpha = 0.92f))
            .glideBorder(
                focused = focused,
                shape = shape,
                accent = accent,
                line2 = t.line2,
            )
            .hoverable(interaction)
            .clickable(
                interactionSource = interaction,
                indication = LocalIndication.current,
                role = Role.Button,
                onClick = { onFlyFrom(fromRect) },
            )
            .controllerConfirm {
                // Controller confirm uses the same origin as a tap. The origin is null until the
                // first layout pass.
                onFlyFrom(fromRect)
            }
            .semantics(mergeDescendants = false) {
                contentDescription = label
            },
        contentAlignment = Alignment.Center,
    ) {
        // The icon has no description because the Box's semantics already carry the label.
        Icon(icon, null, Modifier.size(26.dp), tint = accent)
    }
}

// Drop on the dock: with an installable package, install it and fly the chip
// from the drop point to just past the emulator slot (or the cog's left edge)
// at the cog's height; otherwise fly the emulator's icon.
private fun onDockDrop(
    dropped: Boolean, installed: PackageRow?, fa: FrontEndActions,
    fireFly: (Rect?, Int, String) -> Unit, e: Library.Emulator,
    settings: MutableState<Rect?>, cog: MutableState<Rect?>, at: Rect?,
) {
    // All three must hold to install. A failed drop, or a drop with no package or no drop point,
    // flies the emulator icon instead, with a possibly null origin.
    if (dropped && installed != null && at != null) {
        // The landing point uses the dock rects read here, at drop time. If the slot or cog moves
        // while the chip is in flight, the chip still lands where they were.
        fa.onInstallPackage(installed.id).also {
            val emuR = settings.value
            val cogR = cog.value
            // The target is 70dp past the emulator slot's right edge, or past the cog's left edge
            // when there is no slot rect, at the cog's vertical centre. With no cog rect, the
            // target lambda returns null.
            Flights.fly(
                Flight(
                    from = at, to = {
                        cogR?.let { r ->
                            Offset(
                                x = (emuR?.right ?: r.left) + 70.dp.toPx(),
                                y = r.center.y,
                            )
                        }
                    },
                )
            )
        }
    } else fireFly(at, e.iconRes, "emu:${e.id}")
}

// Tilted wall of capsules, one per library entry.
@Composable
internal fun DesktopWall(library: List<Any>) {
    val t = LocalPalette.current
    // The brush is rebuilt only when the palette changes.
    val faceBrush = remember(t) {
        Brush.linearGradient(listOf(t.surfaceVariant, t.surface))
    }
    TiltedWall(
        items = library.size,
        gutterPx = if (library.isEmpty()) 75_000 else 50_000,
        width = 132.dp,
        height = 84.dp,
        gap = 14.dp,
        corner = 8.dp,
    ) { i ->
        WallCapsule(
            face = library.getOrNull(i),
            faceBg = faceBrush,
            indicator = t.line2,
            labelTint = t.background.copy(alpha = 0.7f),
        )
    }
}
