/*
 * Shows a full-screen dialog where the user builds a list of PC key codes by tapping an on-screen
 * keyboard, then hands that list to onAdd. The picked list lives in one remembered state that the
 * key grid, the chip row above it and the confirm button all read. Every change goes through
 * toggle or through a chip tap that removes one code. In combo mode modifiers stack and one
 * non-modifier key is kept, while sequence mode records taps in order up to a limit. KeyCell draws
 * each key, sized by the key's weight within its row.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.taldevik.launcher.R
import com.taldevik.launcher.input.PC_KEYS
import com.taldevik.launcher.input.PC_KEY_ROWS
import com.taldevik.launcher.input.PC_MODIFIERS
import com.taldevik.launcher.input.PcKey
import com.taldevik.launcher.input.pcKeyLabel

@Composable
fun KeyCombinationPicker(
    onDismiss: () -> Unit,                       // close the picker
    onAdd: (List<Int>) -> Unit,                  // confirm the key codes
    initial: List<Int> = emptyList(),            // pre-selected codes
    sequence: Boolean = false,                   // tap-order mode
    sequenceLimit: Int = 4,                      // max keys in sequence mode
    allowEmpty: Boolean = false,                 // allow confirming with none selected
    slots: List<String> = emptyList(),           // named slots shown over the picks in sequence mode
    title: String = stringResource(R.string.input_keys),
    confirm: String = stringResource(R.string.gesture_save_changes)
) {
    // Seeded from initial only on first composition; later changes to initial are not picked up
    // while the dialog stays composed.
    var picked by remember { mutableStateOf(initial) }
    val palette = LocalPalette.current
    // The first row keeps its first 13 keys; the navigation and arrow keys get a row of their own,
    // followed by the remaining rows.
    val rows = remember {
        // Any lookup that yields null is dropped by listOfNotNull, so the combined row can hold
        // fewer than ten keys; the order written here is the order shown.
        val nav = listOfNotNull(
            PC_KEYS[110], PC_KEYS[111], PC_KEYS[102], PC_KEYS[107],
            PC_KEYS[104], PC_KEYS[109]
        )
        val arrows = listOfNotNull(PC_KEYS[103], PC_KEYS[105], PC_KEYS[108], PC_KEYS[106])
        // Row order is the first 13 keys of the first row, then the navigation plus arrow keys,
        // then every row after the first; keys of the first row past position 13 are not shown.
        listOf(PC_KEY_ROWS[0].take(13), nav + arrows) + PC_KEY_ROWS.drop(1)
    }
    // Widest row measured in weight units: rows summing to 13, 10 and 15 give 15. It is computed
    // once and used to pad the shorter rows.
    val unit = remember { rows.maxOf { row -> row.fold(0f) { acc, key -> acc + key.weight } } }

    // Modifiers accumulate (multi-select) and keep their order; any normal key replaces whatever
    // non-modifier was selected (one "trigger" key) while the modifiers stay. Sequence mode
    // ignores the modifier rule and just collects keys up to the limit.
    val toggle = { code: Int ->
        picked = when {
            // Sequence mode: with limit 4 and picked [a, b, c, d], tapping e gives [a, b, c, d,
            // e].take(4), so taps past the limit change nothing; removal with minus drops the one
            // occurrence, since this branch never adds a code twice.
            sequence && picked.contains(code) -> picked - code            // tap a picked key to remove it
            sequence -> (picked + code).take(sequenceLimit)
            // Combo mode: with picked [ctrl, a], tapping b gives [ctrl, b] and tapping shift then
            // gives [ctrl, b, shift]; tapping the already picked normal key leaves it in place, so
            // a non-modifier is removed only through its chip.
            code in PC_MODIFIERS -> if (picked.contains(code)) picked - code else picked + code
            else -> picked.filter { it in PC_MODIFIERS } + code           // modifiers + 1 key
        }
    }

    // usePlatformDefaultWidth = false lifts the platform's width limit so the inner Box can fill
    // the screen.
    GlideDialog(
        onDismiss = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .padding(10.dp),
            contentAlignment = Alignment.Center
        ) {
            // The card is at most 820dp wide and takes the full height left after the system bars
            // and the 10dp margin.
            Surface(
                modifier = Modifier
                    .widthIn(max = 820.dp)
                    .fillMaxWidth()
                    .fillMaxHeight(),
                shape = RoundedCornerShape(20.dp),
                color = palette.background,
                contentColor = palette.onBackground,
                border = BorderStroke(1.dp, palette.line2)
            ) {
                Column {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(title, style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                        // Closing here calls onDismiss without onAdd, so the current picks are not
                        // handed back.
                        IconButton(onClick = onDismiss, modifier = Modifier.focusGlide(CircleShape)) {
                            Icon(Icons.Default.Close, contentDescription = null)
                        }
                    }

                    // Selected combination chips (tap to remove). Sequence mode with enough slots shows
                    // the named slots with the picked keys bound in order; otherwise the combo chips.
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .heightIn(min = 26.dp)
                            .horizontalScroll(rememberScrollState())
                            .padding(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Named slots appear only when there are at least sequenceLimit of them,
                        // and only the first sequenceLimit are shown; slot i shows picked[i] or
                        // keeps the faint empty style when there is no i-th pick.
                        if (sequence && slots.size >= sequenceLimit) {
                            slots.take(sequenceLimit).forEachIndexed { i, slot ->
                                val code = picked.getOrNull(i)
                                // Tapping a filled slot removes its code and every later pick
                                // shifts one slot left: picked [x, y, z] becomes [x, z] after
                                // tapping the second slot.
                                Surface(
                                    modifier = if (code != null) Modifier.clickable { picked = picked - code } else Modifier,
                                    shape = RoundedCornerShape(8.dp),
                                    color = if (code == null) palette.line2.copy(alpha = 0.2f)
                                            else palette.primary.copy(alpha = 0.16f)
                                ) {
                                    Text(
                                        if (code == null) slot else "$slot ${pcKeyLabel(LocalContext.current, code)}",
                                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                                        style = MaterialTheme.typography.labelMedium)
                                }
                            }
                        } else {
                            // Otherwise one chip is drawn per picked code in list order, which in
                            // combo mode keeps the modifiers in the order they were tapped.
                            picked.forEach { code ->
                                Surface(
                                    modifier = Modifier.clickable { picked = picked - code },
                                    shape = RoundedCornerShape(8.dp),
                                    color = palette.primary.copy(alpha = 0.16f)
                                ) {
                                    Text(pcKeyLabel(LocalContext.current, code),
                                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                                        style = MaterialTheme.typography.labelMedium)
                                }
                            }
                        }
                    }

                    // weight(1f) gives the key grid all the height the header, chip row and button
                    // leave, and the lazy list scrolls when the rows don't fit.
                    LazyColumn(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth(),
                        contentPadding = PaddingValues(vertical = 6.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        // Selection is matched by code, so a code that appears in two rows is
                        // highlighted in both.
                        items(rows.size) { rowIndex ->
                            val row = rows[rowIndex]
                            Row(
                                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                                horizontalArrangement = Arrangement.spacedBy(4.dp)
                            ) {
                                row.forEach { key ->
                                    val sel = picked.contains(key.code)
                                    // weight(key.weight) makes each key's width proportional to
                                    // its weight against the row's total plus any padding spacer.
                                    KeyCell(
                                        key = key,
                                        selected = sel,
                                        modifier = Modifier.weight(key.weight),
                                        onClick = { toggle(key.code) }
                                    )
                                }
                                // pad rows narrower than the widest one to full width
                                if (row.sumOf { it.weight.toDouble() } < unit) {
                                    // The spacer takes the missing weight: with unit 15 and a row
                                    // summing to 13 it gets weight 2, so that row's keys keep
                                    // roughly the width per weight unit of the widest row instead
                                    // of stretching.
                                    Spacer(Modifier.weight(unit - row.fold(0f) { acc, key -> acc + key.weight }))
                                }
                            }
                        }
                    }

                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // The button is enabled with no picks only when allowEmpty is set; it
                        // passes the current list to onAdd and does not itself call onDismiss.
                        Button(onClick = { onAdd(picked) }, enabled = allowEmpty || picked.isNotEmpty(),
                            modifier = Modifier.weight(1f).focusGlide(CircleShape)) { Text(confirm) }
                    }
                }
            }
        }
    }
}

/**
 * Draws a single key button, tinted and outlined in primary when selected and in the surface
 * colour with the plain line border otherwise; the caller's modifier supplies the row weight.
 */
@Composable
private fun KeyCell(key: PcKey, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val palette = LocalPalette.current
    val label = pcKeyLabel(LocalContext.current, key.code)
    Surface(
        modifier = modifier.height(36.dp).focusGlide(RoundedCornerShape(8.dp)).clickable(onClick = onClick),
        shape = RoundedCornerShape(8.dp),
        color = if (selected) palette.primary.copy(alpha = 0.2f) else palette.surface,
        border = BorderStroke(1.dp, if (selected) palette.primary else palette.line)
    ) {
        Box(Modifier.fillMaxSize().padding(horizontal = 2.dp), contentAlignment = Alignment.Center) {
            // Labels longer than four characters drop from 12sp to 10sp, and any label still too
            // wide is cut to one line with an ellipsis.
            Text(
                text = label,
                style = MaterialTheme.typography.labelMedium,
                fontSize = (if (label.length > 4) 10 else 12).sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
