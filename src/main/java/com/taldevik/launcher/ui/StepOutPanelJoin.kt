package com.taldevik.launcher.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

// Clears the moving flag once both the downward and the sideways movement have finished.
public suspend fun stepOutPanelJoin(down: Job, across: Job, moving: MutableState<Boolean>) {
    // Join also returns for cancelled jobs; cancelling this caller leaves moving true.
    down.join()
    across.join()
    moving.value = false
}
