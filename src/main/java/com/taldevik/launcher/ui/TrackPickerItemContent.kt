/*
 * Renders one row of the track picker list as a checkbox-style toggle over a shared set of picked
 * track paths. The row reads the hit at the given index and derives its picked state from whether
 * the hit's path is in the shared MutableState. Clicking the row or confirming on a controller
 * writes a new set back, so every row recomposes from the same state. Background and icon follow
 * the picked state first, then hover.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.CheckBoxOutlineBlank
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.taldevik.launcher.frontend.Soundtrack
import com.taldevik.launcher.frontend.SoundtrackIndex

/**
 * Row content for one track hit in the track picker dialog's list: a checkbox
 * row that toggles the track's path in the picked set.
 */
internal class TrackPickerItemContent(
    private val items: List<SoundtrackIndex.Hit>,
    private val pal: Palette,
    private val picked: MutableState<Set<String>>,
    private val colors: ColorScheme,
) {
    /**
     * The index must fall within items' bounds, or items[index] throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val hit = items[index]
        // Picked state is keyed by path alone, so two hits with the same path toggle together.
        val isPicked = picked.value.contains(hit.ref.path)
        val rowSource = remember { MutableInteractionSource() }
        // rowHot only feeds the background choice below.
        val rowHot = rowSource.rememberHot()
        // The lambda is rebuilt when isPicked or hit changes, so its captured isPicked matches
        // what is drawn; a stale capture would add a path that should be removed.
        val toggle: () -> Unit = remember(isPicked, hit) {
            {
                // The set is replaced rather than mutated, which makes the MutableState assignment
                // trigger recomposition; with {a} picked and this path b, a toggle gives {a, b}.
                picked.value = if (isPicked) picked.value - hit.ref.path else picked.value + hit.ref.path
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(
                    when {
                        // Picked wins over hover, so a hovered picked row keeps the signal tint.
                        isPicked -> pal.signal.copy(alpha = 0.16f)
                        rowHot -> Color.White.copy(alpha = 0.08f)
                        else -> Color.Transparent
                    }
                )
                .hoverable(rowSource)
                .clickable(
                    interactionSource = rowSource,
                    indication = LocalIndication.current,
                    role = Role.Checkbox,
                    onClick = toggle,
                )
                .controllerConfirm(onConfirm = toggle)
                .padding(horizontal = 8.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = if (isPicked) Icons.Filled.CheckBox else Icons.Filled.CheckBoxOutlineBlank,
                contentDescription = null,
                tint = if (isPicked) pal.signal else colors.onSurfaceVariant,
                modifier = Modifier.size(20.dp),
            )
            Column(Modifier.weight(1f)) {
                Text(hit.ref.title, color = colors.onSurface, fontSize = 14.sp, maxLines = 1,
                    overflow = TextOverflow.Ellipsis)
                // Blank parts are dropped so no stray separator appears: album "X" with a blank
                // artist gives "X", and both blank gives an empty second line.
                val meta = listOf(hit.ref.album, hit.ref.artist)
                    .filter { it.isNotBlank() }.joinToString(" · ")
                Text(meta, color = colors.onSurfaceVariant, fontSize = 12.sp, maxLines = 1,
                    overflow = TextOverflow.Ellipsis)
            }
            // Zero or negative durations leave the row without a length label.
            if (hit.ref.durationMs > 0) {
                Text(Soundtrack.formatLength(hit.ref.durationMs), color = colors.onSurfaceVariant, fontSize = 12.sp, maxLines = 1)
            }
        }
    }
}
