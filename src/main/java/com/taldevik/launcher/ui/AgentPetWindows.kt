/*
 * Draws the pet chat overlay, a dimmed full-screen backdrop with a card placed beside or below the
 * pet's dock position, plus a circular close target. PetChat animates two values: openProgress
 * scales the card from 0.12 to 1 about the pet's centre, and petSize sets the opacity of backdrop
 * and card. Closing runs both back to zero and calls onClosed only when they finish. Backdrop
 * taps, the close button and a released B button all call onClose, and the caller must then pass
 * open as false.
 */
package com.taldevik.launcher.ui

import android.view.KeyEvent
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R
import com.taldevik.launcher.agent.AgentHost
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

@Composable
fun PetChat(
    open: Boolean, motion: PetMotion, onClose: () -> Unit,
    page: @Composable ColumnScope.(AgentMenuSlot) -> Unit = { slot ->
        AgentPage(Modifier.weight(1f).fillMaxWidth(), null, open, AgentHost.entries.isEmpty(), false, slot)
    }, onClosed: () -> Unit,
) {
    val background = MaterialTheme.colorScheme.background
    val p = LocalPalette.current
    val d = LocalDensity.current
    // Releasing the B button closes the chat.
    BoxWithConstraints(Modifier.fillMaxSize().onPreviewKeyEvent { k ->
        if (k.nativeKeyEvent.keyCode == KeyEvent.KEYCODE_BUTTON_B && k.nativeKeyEvent.action == KeyEvent.ACTION_UP) {
            onClose()
            true
        } else {
            false
        }
    }) {
        val sw = constraints.maxWidth.toFloat()
        val sh = constraints.maxHeight.toFloat()
        val margin = with(d) { 8.dp.toPx() }
        val gap = with(d) { 6.dp.toPx() }
        // Landscape: card sits left of the dock; portrait: card sits below the pet.
        val cardRect = if (sw > sh) {
            // Example at density 1 with sw 2000, sh 1000 and dockX 1800: right is 1794, left is
            // 894, and the card spans dockY to 992; with dockX 500, left would be -406 and is
            // clamped to 8.
            val right = motion.dockX - gap
            Rect(
                (right - with(d) { 900.dp.toPx() }).coerceAtLeast(margin), motion.dockY, right,
                sh - margin
            )
        } else {
            Rect(
                margin, motion.dockY + motion.size + gap, sw - margin,
                sh - margin
            )
        }
        // The same slot is shown in the header row and handed to page.
        val menuSlot = remember { AgentMenuSlot() }
        val openProgress = remember { Animatable(0f) }
        val petSize = remember { Animatable(0f) }
        // Keyed on open, so flipping it cancels the running animations and restarts from the
        // current values.
        LaunchedEffect(open) {
            if (open) coroutineScope {
                launch { openProgress.animateTo(1f, Motion.sp(0.82f, 520f)) }
                launch { petSize.animateTo(1f, Motion.tw(140)) }
            } else if (petSize.value > 0f) {
                // Skipped while petSize is zero, so a first composition with open false never
                // calls onClosed.
                coroutineScope {
                    launch { openProgress.animateTo(0f, Motion.tw(170, easing = FastOutLinearInEasing)) }
                    launch {
                        // petSize starts shrinking after a short delay, so the card fades a moment
                        // after it begins to shrink.
                        delay(Motion.ms(40)); petSize.animateTo(0f, Motion.tw(130))
                    }
                }
                // coroutineScope returns only after both launches finish, so onClosed fires once
                // the card is gone; if open turns true again first, the effect is cancelled and
                // onClosed is not called.
                onClosed()
            }
        }
        // The backdrop's opacity follows petSize, and its click is disabled while closing so
        // repeated taps don't call onClose again.
        Box(Modifier.fillMaxSize().graphicsLayer { alpha = petSize.value }
            .background(Color(0x8C000000))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, enabled = open, onClick = onClose))
        // The card swallows taps so they don't reach the backdrop.
        Column(Modifier.offset { IntOffset(cardRect.left.roundToInt(), cardRect.top.roundToInt()) }
            .size(with(d) { cardRect.width.toDp() }, with(d) { cardRect.height.toDp() })
            .graphicsLayer {
                // The origin is the pet's centre as a fraction of the card, clamped to 0..1; the
                // width and height floor of 1 avoids dividing by zero for an empty card.
                transformOrigin = TransformOrigin(
                    ((motion.x + motion.size / 2f - cardRect.left) / cardRect.width.coerceAtLeast(1f)).coerceIn(0f, 1f),
                    ((motion.y + motion.size / 2f - cardRect.top) / cardRect.height.coerceAtLeast(1f)).coerceIn(0f, 1f),
                )
                // openProgress 0 gives scale 0.12 and 1 gives full size, so the card never
                // collapses to a point.
                val t = openProgress.value * 0.88f + 0.12f; scaleX = t; scaleY = t; alpha = petSize.value
            }
            .clip(shape16).background(background).border(1.dp, p.line, shape16)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
            .padding(start = 12.dp, top = 6.dp, end = 12.dp, bottom = 0.dp)) {
            Row(Modifier.fillMaxWidth().padding(bottom = 2.dp), horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) { menuSlot.content?.invoke() }
                HeaderAction(Icons.Outlined.Close, stringResource(R.string.agent_close),
                    tag = "agent-pet-close", size = 34.dp, onClick = onClose)
            }
            page(menuSlot)
        }
    }
}

@Composable
fun PetCloseTarget(active: Boolean) {
    // When active, the target grows from 68 to 84 dp and its border turns red.
    Box(Modifier.padding(4.dp).size(if (active) 84.dp else 68.dp).clip(CircleShape).background(Color(0xCC0E141B))
        .border(2.dp, if (active) Color(0xFFFF5A5F) else Color(0x66FFFFFF), CircleShape), contentAlignment = Alignment.Center) {
        Icon(Icons.Outlined.Close, null, Modifier.size(30.dp), Color.White)
    }
}
