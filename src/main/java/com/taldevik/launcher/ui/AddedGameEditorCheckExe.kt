package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reachability check for the picked [exe], run on the IO dispatcher; stores
 * the result in [unreachableState], bumps [versionState] and notifies
 * [onChanged].
 */
internal suspend fun checkExeReachable(
    exe: File,
    app: Context,
    folder: String,
    unreachableState: MutableState<Boolean>,
    versionState: MutableIntState,
    onChanged: () -> Unit,
) {
    // If verification throws, the flag, the version and onChanged are all left untouched.
    // Otherwise all three always run, in this order.
    val ok = withContext(Dispatchers.IO) { verifyAddedGameExe(app, folder, exe) }
    unreachableState.value = !ok
    versionState.intValue += 1
    onChanged()
}
