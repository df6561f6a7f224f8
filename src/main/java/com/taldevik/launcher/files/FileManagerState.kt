package com.taldevik.launcher.files

import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Reads and writes of the file manager's screen state, shared by its click actions.

internal fun readSelectionMode(state: MutableState<Boolean>): Boolean = state.value

internal fun writeSelectionMode(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readSelectedPaths(state: MutableState<Set<String>>): Set<String> = state.value

internal fun writeSelectedPaths(state: MutableState<Set<String>>, value: Set<String>) {
    state.value = value
}

internal fun writeShowMenuFor(state: MutableState<File?>, value: File?) {
    state.value = value
}

internal fun readFavTick(state: MutableIntState): Int = state.intValue

internal fun writeFavTick(state: MutableIntState, value: Int) {
    state.intValue = value
}

internal fun writePropertiesTarget(state: MutableState<File?>, value: File?) {
    state.value = value
}

internal fun readCurrentDir(state: MutableState<File>): File = state.value

internal fun getCurrentDir(state: MutableState<File>): File = state.value

/** True when no pick extensions are set or the name ends with one of them (given without the dot). */
internal fun matchesPickExt(lowerExts: List<String>, file: File): Boolean {
    if (lowerExts.isEmpty()) return true
    val name = file.name.lowercase()
    return lowerExts.any { name.endsWith(".$it") }
}

/**
 * The listing order: folders before files, each group by name, size ("tamanho") or date ("data")
 * with the name breaking ties; [desc] reverses the order within the groups.
 */
internal fun comparatorFor(sortBy: String, desc: Boolean): Comparator<File> {
    val byName = compareBy<File> { it.name.lowercase() }
    val key = when (sortBy) {
        "tamanho" -> compareBy<File> { it.length() }.then(byName)
        "data" -> compareBy<File> { it.lastModified() }.then(byName)
        else -> byName
    }
    return compareBy<File> { !it.isDirectory }.then(if (desc) key.reversed() else key)
}

/**
 * Opens [dir]: pushes the folder being left (with the drive it was opened from) onto [history]
 * unless [pushHistory] is false, remembers the folder for the picker, and lists it off the main
 * thread. A listing that finishes after the user moved on is dropped. Nothing happens while a
 * navigation is being cancelled.
 */
internal fun loadDirectory(
    history: SnapshotStateList<Pair<File, File>>,
    pickMode: Boolean,
    pickPrefs: SharedPreferences,
    scope: CoroutineScope,
    cancellingNavigation: MutableState<Boolean>,
    currentDir: MutableState<File>,
    shownRoot: MutableState<File>,
    currentRoot: MutableState<File>,
    loadingJob: MutableState<Job?>,
    listState: LazyListState,
    pickDirMode: Boolean,
    lowerExts: List<String>,
    showHidden: MutableState<Boolean>,
    sortBy: MutableState<String>,
    sortDesc: MutableState<Boolean>,
    entries: MutableState<List<File>>,
    dir: File,
    pushHistory: Boolean = true,
    resetScroll: Boolean = true,
) {
    if (cancellingNavigation.value) return
    if (pushHistory && dir != currentDir.value) {
        history.add(currentDir.value to currentRoot.value)
        // At most the 50 most recent entries.
        if (history.size > 50) history.removeAt(0)
    }
    currentDir.value = dir
    currentRoot.value = shownRoot.value
    if (pickMode) pickPrefs.edit().putString("lastFilePickerDir", dir.absolutePath).apply()
    loadingJob.value?.cancel()
    loadingJob.value = scope.launch {
        val listed = withContext(Dispatchers.IO) {
            listDirectoryEntries(dir, pickDirMode, pickMode, lowerExts, showHidden, sortBy, sortDesc)
        }
        if (currentDir.value != dir) return@launch
        entries.value = listed
        if (resetScroll) listState.scrollToItem(0)
    }
}
