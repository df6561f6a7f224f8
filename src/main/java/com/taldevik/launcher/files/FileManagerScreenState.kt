package com.taldevik.launcher.files

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.taldevik.launcher.R
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Reads and writes of the file manager's navigation and operation state, as its screen calls them.

internal fun isCancellingNavigation(state: MutableState<Boolean>): Boolean = state.value

internal fun currentDirOf(state: MutableState<File>): File = state.value

internal fun currentRootOf(state: MutableState<File>): File = state.value

internal fun setCurrentRoot(state: MutableState<File>, value: File) {
    state.value = value
}

internal fun setPendingNavigation(state: MutableState<FileManagerNavigation?>, value: FileManagerNavigation?) {
    state.value = value
}

internal fun operationJobOf(state: MutableState<Job?>): Job? = state.value

internal fun setOperationJob(state: MutableState<Job?>, value: Job?) {
    state.value = value
}

internal fun setOperationRunning(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setOperationLabel(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun conflictFileOf(state: MutableState<File?>): File? = state.value

internal fun setConflictFile(state: MutableState<File?>, value: File?) {
    state.value = value
}

internal fun conflictChoiceOf(state: MutableState<ConflictChoice?>): ConflictChoice? = state.value

internal fun setConflictChoice(state: MutableState<ConflictChoice?>, value: ConflictChoice?) {
    state.value = value
}

internal fun setCount(state: MutableIntState, value: Int) {
    state.intValue = value
}

/** A copy, move or listing counts as active while flagged running or while its job is unfinished. */
internal fun isOperationActive(running: MutableState<Boolean>, job: MutableState<Job?>, listingJob: MutableState<Job?>): Boolean =
    running.value || job.value?.isCompleted == false || listingJob.value?.isCompleted == false

/** Up is possible below the drive's root. */
internal fun canNavigateUp(dir: File, root: File): Boolean = dir != root && dir.parentFile != null

/** Back at the top of a drive onto a folder of another drive leaves the screen. */
internal fun backExitsAtRootHop(dir: File, root: File, prev: Pair<File, File>): Boolean =
    dir == root && prev.second != root

/** Goes back to the start folder on the storage root, closing favourites and search. */
internal fun returnToStart(
    context: Context, startDir: File, storageRoot: File,
    showFavorites: MutableState<Boolean>, showSearch: MutableState<Boolean>, searchQuery: MutableState<String>,
    pickMode: Boolean, pickDirMode: Boolean, lowerExts: List<String>, pickPrefs: SharedPreferences,
    scope: CoroutineScope, navHistory: SnapshotStateList<Pair<File, File>>,
    currentDir: MutableState<File>, currentRoot: MutableState<File>, shownRoot: MutableState<File>,
    entries: MutableState<List<File>>, showHidden: MutableState<Boolean>, sortBy: MutableState<String>,
    sortDesc: MutableState<Boolean>, listState: LazyListState,
    cancellingNavigation: MutableState<Boolean>, loadingJob: MutableState<Job?>,
) {
    if (isCancellingNavigation(cancellingNavigation)) return
    if (!startDir.isDirectory) {
        Toast.makeText(context, R.string.fm_start_unavailable, Toast.LENGTH_SHORT).show()
        return
    }
    showFavorites.value = false
    showSearch.value = false
    searchQuery.value = ""
    shownRoot.value = storageRoot
    loadDirectory(
        navHistory, pickMode, pickPrefs, scope, cancellingNavigation, currentDir, shownRoot,
        currentRoot, loadingJob, listState, pickDirMode, lowerExts, showHidden, sortBy,
        sortDesc, entries, startDir
    )
}
