/*
 * Moves D-pad up and down on the apps grid by one row, scrolling the grid and holding the target
 * tile's id in aim[0] while the scroll in move[0] runs. Each press bumps the moves[0] ticket and
 * cancels the prior scroll, so only the latest scroll clears the aim.
 */
package com.taldevik.launcher.ui

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.ui.input.key.KeyEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private class AppsKeyHandler(
    private val front: FrontFocus?,
    private val aim: Array<String?>,
    private val move: Array<Job?>,
    private val entries: List<AppEntry>,
    private val grid: LazyGridState,
    private val moves: IntArray,
    private val steer: CoroutineScope,
    private val leadItems: Int,
) : (KeyEvent) -> Boolean {
    override fun invoke(p1: KeyEvent): Boolean {
    val down = p1.nativeKeyEvent.keyCode == AndroidKeyEvent.KEYCODE_DPAD_DOWN
    if (!down && p1.nativeKeyEvent.keyCode != AndroidKeyEvent.KEYCODE_DPAD_UP || front == null) return false
    val lastFirst = entries.lastIndex
    // A pending steer counts as the current tile; once its tile is gone the steer is dropped.
    var anchor = aim[0]?.let { a -> entries.indexOfFirst { tileId(it) == a } }
    if (anchor == -1) { move[0]?.cancel(); aim[0] = null; anchor = null }
    val cur = anchor ?: entries.indexOfFirst { tileId(it) == front.last }
    // The column count is the highest visible column index plus one; with no visible items it
    // falls back to one.
    val cols = (grid.layoutInfo.visibleItemsInfo.maxOfOrNull { it.column } ?: 0) + 1
    if (cur < 0) return false
    // Arrows leaving the last row (down) or the first row (up) pass on unless a steer is pending.
    val swallow = if (down) cur / cols == lastFirst / cols else cur < cols
    if (swallow) return aim[0] != null
    if (p1.nativeKeyEvent.action != AndroidKeyEvent.ACTION_DOWN) return true
    // Down clamps to the last tile: with 4 columns, 10 tiles and cur 6, the target is 9 rather
    // than 10.
    val target = if (down) (cur + cols).coerceAtMost(lastFirst) else cur - cols
    val id = tileId(entries[target])
    aim[0] = id
    val ticket = ++moves[0]
    move[0]?.cancel()
    move[0] = steer.launch {
        grid.animateScrollToItem((target - leadItems).coerceAtLeast(0))
        // A stale scroll, superseded by a newer ticket, leaves the aim alone.
        if (moves[0] == ticket && aim[0] == id) aim[0] = null
    }
    return true
    }
}
