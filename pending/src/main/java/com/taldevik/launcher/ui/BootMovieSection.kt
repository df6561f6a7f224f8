package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

private data class MovieSnapshot(
    val active: Boolean,
    val name: String,
    val selected: String,
    val movies: List<String>,
    val inventory: Bootmovies.Inventory,
)

// Install state is process-scoped and the work is launched on a
// process-lifetime scope (Dispatchers.Main), so leaving the section does
// not cancel anything.
private val installProgress = mutableStateMapOf<String, Int>()
private const val AFTER_INSTALL = 1
private const val AFTER_USE = 2
private const val AFTER_OPEN = 3

/**
 * SupervisorJob keeps one failed install from cancelling the other jobs on this scope.
 */
private val installScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

// Re-reads the movie list on IO every 2s and calls onChange when the
// selection differs from the one seen before the read.
@Composable
private fun rememberMovies(key: Int, onChange: () -> Unit): MovieSnapshot? {
    val ctx = LocalContext.current.applicationContext
    var data by remember { mutableStateOf<MovieSnapshot?>(null) }
    // The loop outlives recompositions, so it reads the newest onChange through this holder
    // instead of restarting the effect whenever the caller passes a new lambda.
    val onChangeLatest by rememberUpdatedState(onChange)
    // A new key cancels the loop and reloads at once. data is not keyed, so the old snapshot stays
    // visible and becomes the lastSeen baseline.
    LaunchedEffect(key) {
        while (true) {
            // Capture the selection before the reload. On the first pass data is still null, so
            // the initial load never fires onChange; only a later read with a different selection
            // does.
            val lastSeen: String? = data?.selected
            // The read runs on IO; the result is assigned back in the effect's own context.
            data = withContext(Dispatchers.IO) { loadMovies(ctx) }
            if (lastSeen != null && lastSeen != data?.selected) onChangeLatest()
            delay(2_000)
        }
    }
    return data
}

@Composable
fun TabChip(
    label: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val p = LocalPalette.current
    val interaction = remember { MutableInteractionSource() }
    val hot = interaction.rememberHot()
    val shape = RoundedCornerShape(8.dp)
    Box(
        modifier = modifier
            .clip(shape)
            .background(if (selected) p.signal.copy(alpha = 0.14f) else Color.White.copy(alpha = 0.03f))
            .border(width = if (selected) 2.dp else 1.dp, color = if (selected) p.signal else p.line, shape = shape)
            .glideBorder(hot, shape, p.signal)
            .hoverable(interactionSource = interaction)
            .clickable(interactionSource = interaction, indication = LocalIndication.current, role = Role.Tab, onClick = onClick)
            .controllerConfirm { onClick() }
            .semantics { contentDescription = label; this.selected = selected }
            .padding(horizontal = 10.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, fontSize = 12.sp, color = MaterialTheme.colorScheme.onBackground,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

// Explicit-action button with square corners. Signal tints the main action,
// Alert marks destructive ones with an outline, and warnGlyph puts the glyph
// on a tinted badge.
@Composable
private fun ActBtn(
    glyph: String?,
    label: String,
    onClick: () -> Unit,
    enabled: Boolean,
    main: Boolean,
    destructive: Boolean,
    busy: Boolean,
    busyProgress: Int = -1,
    warnGlyph: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val p = LocalPalette.current
    val interaction = remember { MutableInteractionSource() }
    val hot = interaction.rememberHot()
    val shape = RectangleShape
    // Destructive wins over warnGlyph when both are set.
    val glyphColor = when {
        destructive -> p.alert
        warnGlyph -> p.warn
        else -> p.textDim
    }
    Box(
        modifier = modifier
            .clip(shape)
            .background(when {
                // Hot doubles the tint alpha, from 0.08 to 0.16 here and from 0.12 to 0.22 for
                // main.
                destructive -> p.alert.copy(alpha = if (hot) 0.16f else 0.08f)
                main -> p.signal.copy(alpha = if (hot) 0.22f else 0.12f)
                else -> Color.Transparent
            })
            .then(if (destructive) Modifier.border(2.dp, p.alert, shape) else Modifier)
            .hoverable(interactionSource = interaction).focusable(interactionSource = interaction)
            .clickable(enabled = enabled, interactionSource = interaction, indication = null,
                role = Role.Button, onClick = onClick)
            .semantics {
                contentDescription = label
                // clickable(enabled = false) only blocks clicks; this marks the node disabled for
                // accessibility too.
                if (!enabled) disabled()
            }
            .padding(horizontal = 8.dp, vertical = 9.dp),
        contentAlignment = Alignment.Center,
    ) {
        // While busy, the glyph and label are not drawn, but contentDescription still carries the
        // label.
        if (busy) {
            // Only 0..99 shows a percentage; the default -1 and anything from 100 up fall back to
            // the indeterminate spinner. For example, 42 draws a 0.42 arc and "42%".
            if (busyProgress in 0..99) {
                // Determinate progress with percent.
                Row(verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                    androidx.compose.material3.CircularProgressIndicator(
                        progress = { busyProgress / 100f }, modifier = Modifier.size(11.dp),
                        strokeWidth = 1.5.dp, color = glyphColor,
                    )
                    Text("$busyProgress%", color = p.text, fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold)
                }
            } else {
                androidx.compose.material3.CircularProgressIndicator(
                    modifier = Modifier.size(13.dp), strokeWidth = 1.5.dp, color = glyphColor)
            }
        } else Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            if (glyph != null) {
                if (warnGlyph) {
                    Box(Modifier.clip(cutRect(0.20f))
                        .background(p.warn.copy(alpha = 0.15f))
                        .padding(horizontal = 3.dp, vertical = 1.dp),
                        contentAlignment = Alignment.Center) {
                        PixelIcon(glyph, Modifier.size(11.dp), color = glyphColor)
                    }
                } else {
                    PixelIcon(glyph, Modifier.size(11.dp), color = glyphColor)
                }
            }
            // A disabled non-destructive button dims to textDim, while a destructive one keeps its
            // alert color even when disabled.
            Text(label, color = if (enabled || destructive) glyphColor else p.textDim,
                fontSize = 11.sp, fontWeight = if (destructive) FontWeight.SemiBold
                else FontWeight.Medium)
        }
    }
}
