/*
 * Shows the store chips inside a Rise(0) wrapper, feeding them the current pick, focus and
 * arranging flags from mutable states and routing each chip event to a page helper. Picks, tab
 * moves and toggles go through helpers that take the shared states, tab list or context. The
 * settings step is the only path that turns arranging on, and onArrangeOff turns it off.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.taldevik.launcher.stores.StoreTab
import kotlin.Pair

/**
 * Renders the store chip row, wiring each chip callback to the shared page state.
 */
private class StoresPageRiseContent(
    private val s: FrontEndState, private val tabs: SnapshotStateList<StoreTab>,
    private val chip: MutableState<String>, private val pickChip: (String) -> Unit,
    private val liveState: State<FrontEndState>, private val actions: FrontEndActions,
    private val pal: Palette, private val ctx: Context, private val focusedChip: MutableState<String>,
    private val arranging: MutableState<Boolean>, private val focusMove: MutableState<Pair<String, Int>?>,
) {
    /**
     * Reading chip, focusedChip and arranging through .value during composition makes the row
     * recompose when they change, whereas s.storeDownloadsActive comes from the fixed snapshot s.
     */
    @Composable
    operator fun invoke() {
        // the store chips row
        Rise(0) {
            // A null rect from onSettingsAt is dropped without asking StoresMotion, and the
            // settings step gets the liveState holder rather than the snapshot s.
            StoreChips(
                current = chip.value, focusedChip = focusedChip.value,
                downloadsActive = s.storeDownloadsActive,
                tabs = tabs, arranging = arranging.value,
                onPick = { storesPageOpenModes(pickChip, chip, focusMove, it) },
                onDownloads = {
                    // picks the downloads chip, or moves to its first
                    // entry when it is already picked
                    if (chip.value != "downloads") pickChip("downloads")
                    else storesPageMove(focusMove, "first")
                },
                onSettingsAt = { rect -> rect?.let { StoresMotion.ask(
                    storesSettingsStep(it, liveState, actions, pal.signal) { arranging.value = true }) } },
                onFocusChip = { focusedChip.value = it },
                onArrangeOff = { arranging.value = false },
                onMove = { tab, delta -> storesPageMoveTab(tabs, ctx, tab, delta) },
                onToggle = { storesPageToggleTab(tabs, ctx, it) })
        }
    }
}
