package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import java.util.Locale
import kotlinx.coroutines.delay

@Composable
private fun NotInstalledRow(
    count: Int,
    expanded: Boolean,
    modifier: Modifier,
    onFocusChange: (Boolean) -> Unit,
    onClick: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val palette = LocalPalette.current
    // One source feeds both hoverable and clickable, so hover and press share one interaction
    // state.
    val interaction = remember { MutableInteractionSource() }
    val hot = rememberHot(interaction)
    val shape = RoundedCornerShape(12.dp)
    // An uppercase label with the count, a divider line and the arrow make
    // up the row. Focus or hover shows a signal wash and a border glide.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp, bottom = 2.dp)
            .then(modifier)
            .paneItem("library-not-installed")
            .onFocusChanged { onFocusChange(it.isFocused) }
            .testTag("library-not-installed")
            .heightIn(min = 44.dp)
            .clip(shape)
            .background(if (hot) palette.signal.copy(alpha = 0.12f) else Color.Transparent)
            .glideBorder(hot, shape, palette.signal, Color.Transparent)
            .hoverable(interaction)
            .clickable(interactionSource = interaction, indication = LocalIndication.current, role = Role.Button, onClick = onClick)
            .controllerConfirm(onConfirm = onClick)
            .padding(horizontal = 4.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Locale.ROOT keeps the uppercased label the same whatever the device locale is.
        Text(
            "${stringResource(R.string.stores_section_not_installed).uppercase(Locale.ROOT)}  ·  $count",
            color = if (hot) colors.onBackground else colors.onSurfaceVariant,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.2.sp,
            maxLines = 1,
        )
        // With weight(1f) the divider takes whatever width the label and arrow leave.
        Box(Modifier.weight(1f).height(1.dp).background(palette.line))
        // Nudges the arrow in the action's direction (down = expand, up =
        // collapse): two ticks, then 3.5s of stillness, repeated. Skipped
        // entirely when the motion scale is 0.
        val nudge = remember { Animatable(0f) }
        // The value is in dp and becomes translationY, so a negative target moves the arrow up.
        val target = if (expanded) -3.5f else 3.5f
        // Changing expanded, hot or the motion scale cancels and restarts the loop, and snapTo
        // clears any offset left by a cancelled tick.
        LaunchedEffect(expanded, hot, Motion.scale) {
            nudge.snapTo(0f)
            if (Motion.scale == 0f) return@LaunchedEffect
            // A focused or hovered row nudges at once; otherwise the first nudge waits 1.2s.
            delay(if (hot) 0L else 1200L)
            // The loop never ends by itself; it stops only when the effect is cancelled.
            while (true) {
                repeat(2) {
                    nudge.animateTo(target, tween(150, easing = FastOutSlowInEasing))
                    // A damping ratio below 1 makes the return overshoot past zero before
                    // settling.
                    nudge.animateTo(0f, spring(dampingRatio = 0.45f, stiffness = 1500f))
                }
                // Each cycle is two ticks of about 150ms plus the spring return, then this pause.
                delay(3500L)
            }
        }
        Icon(
            imageVector = if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
            contentDescription = stringResource(
                if (expanded) R.string.library_filter_installed else R.string.library_browse_owned,
            ),
            modifier = Modifier
                .size(22.dp)
                .graphicsLayer { translationY = nudge.value.dp.toPx() },
            tint = if (hot) colors.onBackground else colors.onSurfaceVariant,
        )
    }
}

/**
 * How many library columns to render for [width]: the number of [base]-wide
 * cells separated by [gap] that fit (at least one), plus two, minus [level],
 * never fewer than one.
 * Pure arithmetic, unit-testable.
 */
fun libraryColumns(width: Int, base: Int, gap: Int, level: Int): Int =
    (((width + gap) / (base + gap)).coerceAtLeast(1) + 2 - level).coerceAtLeast(1)
