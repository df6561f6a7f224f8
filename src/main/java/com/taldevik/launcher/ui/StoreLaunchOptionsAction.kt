/*
 * Saves launch options for an added game on the IO dispatcher, then refreshes UI state and
 * notifies listeners.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

private suspend fun storeLaunchOptionsAction(
    value: String,
    actions: FrontEndActions,
    folder: File,
    app: Context,
    savedState: MutableState<String>,
) {
    withContext(Dispatchers.IO) { launchOptionsGame(app, folder, value) }
    // Set once the IO write returns, even when that write returned null.
    savedState.value = value
    actions.onAddedGamesChanged(listOf(folder.path))
}
