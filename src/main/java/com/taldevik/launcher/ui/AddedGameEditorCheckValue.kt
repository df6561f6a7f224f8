package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.taldevik.launcher.frontend.AddedGames
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reachability check for a value of the edited game, run on the IO dispatcher;
 * stores the result, bumps the version and notifies [onChanged].
 */
internal suspend fun checkValueReachable(
    value: String,
    game: AddedGames.Game,
    app: Context,
    folder: String,
    unreachableState: MutableState<Boolean>,
    versionState: MutableIntState,
    onChanged: () -> Unit,
) {
    // Only verification leaves the caller's dispatcher. The state writes below run back on it
    // after verification returns.
    val ok = withContext(Dispatchers.IO) { verifyAddedGameValue(app, folder, value, game) }
    unreachableState.value = !ok
    // Bumped even when the flag did not change, so every finished check counts.
    versionState.intValue += 1
    onChanged()
}
