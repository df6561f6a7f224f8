package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.taldevik.launcher.frontend.AddedGameEdits
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Save the chosen executable off the main thread, mark the game unreachable
 * when the save reports failure, then bump the edit version and notify.
 */
suspend fun saveAndRefreshExe(onChanged: () -> Unit, app: Context, folder: String,
							   exe: File, unreachable: MutableState<Boolean>,
							   editVersion: MutableIntState) {
	val ok = withContext(Dispatchers.IO) {
		AddedGameEdits.saveExe(app, folder, exe)
	}
	// The flag is overwritten rather than only set, so a successful save clears an earlier
	// unreachable mark.
	unreachable.value = !ok
	editVersion.intValue++
	onChanged()
}
