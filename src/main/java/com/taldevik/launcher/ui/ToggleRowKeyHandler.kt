package com.taldevik.launcher.ui

import androidx.compose.ui.input.key.KeyEvent

import com.taldevik.launcher.frontend.SoundtrackIndex

internal class ToggleRowKeyHandler(
    private val toggleAt: ToggleAt?,
    private val split: Int,
    private val rowStart: (Int) -> Int,
    private val visible: List<LibraryEntry>,
    private val trackHits: List<SoundtrackIndex.Hit>,
    private val moveFocus: (key: String, index: Int, from: Int, dir: Int) -> Unit,
    private val itemIndex: (Int) -> Int,
    private val toggleIndex: Int,
) : (KeyEvent) -> Boolean {
    override fun invoke(k: KeyEvent): Boolean {
            val key = k.nativeKeyEvent
            // UP/DOWN from the toggle row jumps to a card on the neighbouring row: the TOP and
            // SPLIT positions lead DOWN, the SPLIT and BOTTOM positions lead UP.
            val step = when (key.keyCode) {
                android.view.KeyEvent.KEYCODE_DPAD_UP -> -1
                android.view.KeyEvent.KEYCODE_DPAD_DOWN -> 1
                else -> 0
            }
            val target = when {
                step > 0 && toggleAt == ToggleAt.TOP -> 0
                step > 0 && toggleAt == ToggleAt.SPLIT -> split
                // First card of the row just above the split.
                step < 0 && toggleAt == ToggleAt.SPLIT -> rowStart(split - 1)
                // First card of the last row.
                step < 0 && toggleAt == ToggleAt.BOTTOM -> rowStart(visible.lastIndex)
                else -> null
            }
            return when {
                // Keys other than UP/DOWN pass through unhandled.
                step == 0 -> false
                target == null ->
                    // DOWN from the BOTTOM position is consumed unless there are soundtrack hits.
                    step > 0 && toggleAt == ToggleAt.BOTTOM && trackHits.isEmpty()
                else -> {
                    // Focus moves only on key press, but the release is consumed too so it cannot
                    // reach other handlers.
                    if (key.action == android.view.KeyEvent.ACTION_DOWN)
                        moveFocus("card:${visible[target].key}", itemIndex(target), toggleIndex, step)
                    true
                }
            }
    }
}
