package com.taldevik.launcher.ui

import androidx.compose.runtime.MutableState
import com.taldevik.launcher.session.SessionLogShare
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads the log folder's details off the main thread and stores them in [detailsDelegate]. */
internal suspend fun loadSessionLogDetails(
    folder: File,
    detailsDelegate: MutableState<SessionLogShare.Details?>,
) {
    // SessionLogShare.details runs on the IO dispatcher; the state is written once it returns, on
    // the caller's context.
    detailsDelegate.value = withContext(Dispatchers.IO) { SessionLogShare.details(folder) }
}
