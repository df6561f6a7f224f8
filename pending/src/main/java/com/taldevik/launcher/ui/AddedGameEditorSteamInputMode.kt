/*
 * Turns a click on one Steam Input dropdown row into one call to applySteamInputMode. All rows
 * share the same state holders: the selected mode, the dirty flag, the game-mode cache with its
 * check counter, and the menu state. Only the row's own mode and index differ between instances.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.taldevik.launcher.frontend.SteamInputOverride
import kotlinx.coroutines.CoroutineScope

/**
 * Click handler for one [SteamInputOverride.Mode] row of the Steam Input
 * dropdown. Only [mode] and [index] vary per row.
 */
class AddedGameEditorSteamInputMode(
    private val scope: CoroutineScope,
    private val modeState: MutableState<SteamInputOverride.Mode>,
    private val dirtyState: MutableState<Boolean>,
    private val mode: SteamInputOverride.Mode,
    private val context: Context,
    private val index: Int,
    private val gameModeForSteamInputCache: MutableState<Boolean?>,
    private val gameModeCheckVersion: MutableIntState,
    private val showSteamInputMenuState: MutableIntState,
) : () -> Unit {
    /**
     * Arguments go in constructor order. Because the class is itself a () -> Unit, an instance can
     * be passed wherever a no-argument callback is expected, with no extra lambda around it.
     */
    override fun invoke() =
        applySteamInputMode(
            scope,
            modeState,
            dirtyState,
            mode,
            context,
            index,
            gameModeForSteamInputCache,
            gameModeCheckVersion,
            showSteamInputMenuState,
        )
}
