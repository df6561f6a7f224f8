package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Rect
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreTab

private class StoresChipsContent(
    private val tabs: List<StoreTab>,
    private val chipState: MutableState<String>,
    private val pickChip: (String) -> Unit,
    private val liveState: State<FrontEndState>,
    private val actions: FrontEndActions,
    private val palette: Palette,
    private val focusedChipState: MutableState<String>,
    private val focusMoveState: MutableState<Pair<String, Int>?>,
) {
    @Composable
    operator fun invoke() {
        // Reading the values here subscribes this composable, so the chips recompose when either
        // changes.
        val chip = chipState.value
        val focusedChip = focusedChipState.value
        // The callbacks are remembered, so StoreChips receives the same lambda instances across
        // recompositions. liveState is read only when the settings callback runs.
        StoreChips(
            chip,
            focusedChip,
            tabs,
            remember(chipState, pickChip) {
                { store: Store -> storesPageOpenModes(pickChip, chipState, focusMoveState, store) }
            },
            remember(liveState, actions, palette) {
                { confine: Rect? -> settingsStepFor(liveState, actions, palette, confine) }
            },
            remember { { id: String -> focusedChipState.value = id } },
        )
    }

    private fun settingsStepFor(
        state: State<FrontEndState>,
        actions: FrontEndActions,
        palette: Palette,
        rect: Rect?,
    ) {
        // With no confine rect, nothing is asked of StoresMotion.
        if (rect != null) {
            StoresMotion.ask(
                storesSettingsStep(rect, state, actions, palette.signal) {
                    ManageStores.custom = false
                    ManageStores.open = true
                },
            )
        }
    }
}
