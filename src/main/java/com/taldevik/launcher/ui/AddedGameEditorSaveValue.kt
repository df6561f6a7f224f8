package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.taldevik.launcher.frontend.AddedGameEdits
import com.taldevik.launcher.frontend.AddedGames
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Save a value change off the main thread, mark the game unreachable when
 * the save reports failure, then bump the edit version and notify.
 */
suspend fun saveAndRefreshValue(onChanged: () -> Unit, app: Context,
								 folder: String, value: String,
								 g: AddedGames.Game, unreachable: MutableState<Boolean>,
								 editVersion: MutableIntState) {
	// Only the save runs on IO; the state writes below run back on the caller's context.
	val ok = withContext(Dispatchers.IO) {
		AddedGameEdits.save(app, folder, value, g)
	}
	unreachable.value = !ok
	// Bumped even after a failed save, so readers refresh after every attempt.
	editVersion.intValue++
	onChanged()
}
