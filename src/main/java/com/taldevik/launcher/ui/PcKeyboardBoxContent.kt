/*
 * Draws a PC-style on-screen keyboard panel inside a BoxWithConstraints, sized from the available
 * height and the stored preferences. Render reads maxHeight to pick one key height for every row,
 * then lays out a title row with optional header buttons above the key rows. Each key cap shows as
 * on or latched from the shared mods counts and capsOn. Its press and release are passed to
 * pressKey and releaseKey, which receive that same shared state plus heldAt and the current
 * sender.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.taldevik.launcher.R
import com.taldevik.launcher.input.PcKey

/** The box's column: title row (+ the header actions) over keyboard rows. */
internal class PcKeyboardBoxContent(
    private val heightFraction: Float?,
    private val rows: List<List<PcKey>>,
    private val pal: Palette,
    private val colors: ColorScheme,
    private val showButtons: Boolean,
    private val onAndroidKeyboard: () -> Unit,
    private val onClose: () -> Unit,
    private val mods: SnapshotStateMap<Int, Int>,
    private val shifted: Boolean,
    private val hoverFeedback: Boolean,
    private val firstKey: FocusRequester,
    private val currentSend: State<(Int, Boolean) -> Unit>,
    private val heldAt: MutableMap<Int, (Int, Boolean) -> Unit>,
    private val capsOn: MutableState<Boolean>,
) {
    @Composable
    fun BoxWithConstraintsScope.Render() {
        // A non-null heightFraction overrides the stored size percentage. For example, with
        // maxHeight 600dp and size 40, boxH is 240dp.
        val boxH = maxHeight * (heightFraction ?: (PcKeyboardPrefs.size / 100f))
        // 24dp header + 3dp gap; rows split ONLY the keyboard's own
        // remaining height (capped), never a full maxHeight.
        val avail = (boxH - 24.dp - 3.dp * rows.size - 10.dp) / rows.size
        // The 10dp subtracted above matches the 5dp vertical padding on each side, and the 3dp per
        // row covers the column gaps below the header. With boxH 240dp and 5 rows, (240 − 24 − 15
        // − 10) / 5 gives 38.2dp, which is inside the clamp. Very short or very tall boxes end up
        // at 20dp or 56dp keys.
        val keyH = avail.coerceIn(20.dp, 56.dp)
        // Opacity is a stored percentage, so 80 gives alpha 0.8, applied to the whole panel
        // including the keys.
        Box(
            Modifier
                .fillMaxWidth()
                .graphicsLayer { alpha = PcKeyboardPrefs.opacity / 100f }
                .background(Color(0xE6101418), RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp))
                .border(1.dp, pal.line2, RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp))
                .pointerInput(Unit) { detectTapGestures { } } // swallow taps
                .padding(horizontal = 8.dp, vertical = 5.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Top-aligned so the title row sits at the top.
            Column(
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Title row; the optional header buttons switch to the
                // Android keyboard or hide this one.
                Row(
                    Modifier.fillMaxWidth().height(24.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        stringResource(R.string.drawer_pc_keyboard),
                        color = colors.onSurfaceVariant,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Absorbs the slack so the buttons (when enabled) sit
                    // at the far end.
                    Spacer(Modifier.weight(1f))
                    // When showButtons is false, the spacer simply fills the row after the title.
                    if (showButtons) {
                        HeaderButton(stringResource(R.string.pckb_android), onAndroidKeyboard)
                        Spacer(Modifier.width(8.dp))
                        HeaderButton(stringResource(R.string.pckb_hide), onClose)
                    }
                }

                // Every row gets the same height keyH, and keys share a row's width through their
                // weight.
                rows.forEachIndexed { rIdx, row ->
                    Row(
                        Modifier.fillMaxWidth().height(keyH),
                        horizontalArrangement = Arrangement.spacedBy(3.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        row.forEachIndexed { kIdx, key ->
                            val code = key.code
                            // A missing entry counts as 0 (off); any non-zero count lights the
                            // key.
                            val pressCount = mods[code] ?: 0
                            // The key with code 58 also lights while capsOn is set, even without a
                            // count in mods.
                            val isOn = pressCount != 0 ||
                                (code == 58 && capsOn.value)
                            // Priority is resource label, then the shifted alternate, then letter
                            // case. For example, with shift held and caps on, "a" stays lowercase
                            // because true xor true is false. Multi-character and non-letter
                            // labels never change case.
                            val label = when {
                                key.labelRes != 0 -> stringResource(key.labelRes)
                                shifted && key.shifted != null -> key.shifted
                                // shift and a tapped caps-lock cancel each
                                // other out for single letters
                                key.label.length == 1 && key.label[0].isLetter() && (shifted xor capsOn.value) -> key.label.uppercase()
                                else -> key.label
                            }
                            // Keying by code keeps each key's remembered callbacks tied to that
                            // key rather than to its position in the row.
                            key(code) {
                                // Only the first key of the first row gets firstKey, so a caller
                                // requesting focus lands there.
                                val keyModifier = if (rIdx == 0 && kIdx == 0) {
                                    Modifier.focusRequester(firstKey)
                                } else Modifier
                                // A count of exactly 2 marks the key as latched; a count of 1
                                // shows it only as on.
                                val latched = pressCount == 2
                                // The State itself is captured so the current
                                // sender is read when the key fires.
                                val onPress = remember(currentSend, heldAt, key) { { pressKey(mods, heldAt, currentSend, key) } }
                                // The release callback also receives capsOn and mods, so it shares
                                // the same state the labels and highlights read. It is rebuilt
                                // only when heldAt, currentSend or the key change.
                                val onRelease = remember(heldAt, currentSend, key) { { releaseKey(heldAt, currentSend, capsOn, mods, key) } }
                                // The computed label, highlight and latch flag, and the focus
                                // modifier are all handed to KeyCap together with both callbacks.
                                KeyCap(label, key.weight, isOn, latched, hoverFeedback, keyModifier, onPress, onRelease)
                            }
                        }
                    }
                }
            }
        }
    }
}
