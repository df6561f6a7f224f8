package com.taldevik.launcher.files

import android.content.Context
import android.os.Environment
import android.widget.Toast
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun FileManagerScreen(
    pickMode: Boolean = false,
    pickExtensions: List<String> = emptyList(),
    pickDirMode: Boolean = false,
    onPick: ((File) -> Unit)? = null
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val preferences = remember {
        context.getSharedPreferences(FileManagerNativeFs.FM_PREFS, Context.MODE_PRIVATE)
    }
    val lastPickerDir = remember {
        // The stored folder is only used in pick mode and is not checked here; returnToStart
        // checks that it is a directory before opening it.
        val stored = if (pickMode) preferences.getString("lastFilePickerDir", null) else null
        stored?.let { runCatching { File(it) }.getOrNull() } ?: Environment.getExternalStorageDirectory()
    }
    val startDir = lastPickerDir
    // Lowercased once and recomputed only when pickExtensions changes, so "PDF" matches
    // "Report.pdf".
    val lowerExts = remember(pickExtensions) { pickExtensions.map { it.lowercase() } }

    var currentDir by remember { mutableStateOf(startDir) }
    // Each history entry pairs a directory with the drive it was opened from.
    val history = remember { mutableStateListOf<Pair<File, File>>() }
    val rootDir = remember { Environment.getExternalStorageDirectory() }
    // Drive the user is currently browsing; copied into previousSelection
    // whenever a directory is loaded.
    var selectedDir by remember { mutableStateOf<File>(rootDir) }
    var previousSelection by remember { mutableStateOf<File>(rootDir) }
    var loadJob by remember { mutableStateOf<Job?>(null) }
    // Cancellable jobs for the copy/move operations the screen launches.
    var operationRunning by remember { mutableStateOf(false) }
    var copyJob by remember { mutableStateOf<Job?>(null) }
    var moveJob by remember { mutableStateOf<Job?>(null) }
    var partialPendingEntries by remember { mutableStateOf<List<File>>(emptyList()) }
    var partialPendingDir by remember { mutableStateOf<File?>(null) }
    var operationPaused by remember { mutableStateOf(false) }
    var conflictChoice by remember { mutableStateOf(ConflictChoice.ASK) }
    var showConflict by remember { mutableStateOf(false) }
    var navigation by remember { mutableStateOf<FileManagerNavigation?>(null) }

    // Blocks navigation while set.
    var isLoading by remember { mutableStateOf(false) }
    var entries by remember { mutableStateOf<List<File>>(emptyList()) }

    var showHidden by remember { mutableStateOf(false) }
    var sortBy by remember { mutableStateOf("nome") }
    var sortDesc by remember { mutableStateOf(false) }

    var filesystemResults by remember { mutableStateOf<List<File>>(emptyList()) }
    var selectedIndex by remember { mutableIntStateOf(0) }
    var scrollFraction by remember { mutableFloatStateOf(0f) }
    val listState = rememberLazyListState()

    var showFilter by remember { mutableStateOf(false) }
    var searchQuery by remember { mutableStateOf("") }
    var showNewFolder by remember { mutableStateOf(false) }
    var newFolderName by remember { mutableStateOf("") }
    var showRename by remember { mutableStateOf(false) }
    var showDelete by remember { mutableStateOf(false) }
    var showMenu by remember { mutableStateOf(false) }
    var showSort by remember { mutableStateOf(false) }
    var showDetails by remember { mutableStateOf(false) }
    var showProgress by remember { mutableStateOf(false) }

    // Destinations for copy/move
    var targetDir by remember { mutableStateOf<File?>(null) }
    var copySource by remember { mutableStateOf<File?>(null) }
    var moveSource by remember { mutableStateOf<File?>(null) }

    var selectedPaths by remember { mutableStateOf(emptySet<String>()) }
    var selectedFile by remember { mutableStateOf<File?>(null) }
    var pendingDirForPick by remember { mutableStateOf<File?>(null) }

    // True when no pick extensions are set or the file name ends with one of them.
    fun matchesPickExt(file: File): Boolean {
        if (lowerExts.isEmpty()) return true
        val name = file.name.lowercase()
        // Extensions are given without the dot, so "txt" matches "a.txt" but not "atxt".
        return lowerExts.any { name.endsWith(".$it") }
    }

    fun loadDirectory(file: File, resetScroll: Boolean = true, addToHistory: Boolean = true) {
        // While isLoading is set, the call returns before touching history, currentDir or
        // preferences.
        if (isLoading) return
        // History holds at most the 50 most recent entries.
        if (addToHistory && file != currentDir) {
            // Pushes the folder being left, paired with the drive it was opened from. Reopening
            // the same folder pushes nothing.
            history.add(currentDir to previousSelection)
            if (history.size > 50) history.removeAt(0)
        }

        currentDir = file
        // Updated after the history push, so the pushed pair keeps the drive from before this
        // load.
        previousSelection = selectedDir
        // Remember the last directory the user entered in the picker so the next
        // open lands directly there.
        if (pickMode) {
            preferences.edit()
                .putString("lastFilePickerDir", file.absolutePath).apply()
        }

        // Cancel a previous load that's still running.
        loadJob?.cancel()
        loadJob = scope.launch {
                val directoryEntries = withContext(Dispatchers.IO) {
                    // listFiles returns null for an unreadable path or a non-directory, which
                    // gives an empty listing.
                    val listed = file.listFiles()?.toList().orEmpty().filter { entry ->
                        (showHidden || !entry.isHidden) && when {
                            pickDirMode -> entry.isDirectory
                            // Folders stay visible in file pick mode so the user can navigate to
                            // matching files.
                            pickMode -> entry.isDirectory || matchesPickExt(entry)
                            else -> true
                        }
                    }
                    val byName = compareBy<File> { it.name.lowercase() }
                    val comparator = when (sortBy) {
                        "tamanho" -> compareBy<File> { it.length() }.then(byName)
                        "data" -> compareBy<File> { it.lastModified() }.then(byName)
                        else -> byName
                    }
                    // Reversing also reverses the name tie-break.
                    val sorted = listed.sortedWith(if (sortDesc) comparator.reversed() else comparator)
                    // Folders come before files even in descending order. The sort order holds
                    // within each group.
                    sorted.filter { it.isDirectory } + sorted.filterNot { it.isDirectory }
                }
                // Drop the listing if the user navigated elsewhere meanwhile.
                if (currentDir != file) return@launch
                entries = directoryEntries
                // Runs back on the composition scope after the IO block, so the list is updated
                // before the scroll.
                if (resetScroll) listState.scrollToItem(0)
            }
    }

    // Switches to another root drive and opens it.
    fun openDrive(file: File) {
        if (isLoading) return
        selectedDir = file
        loadDirectory(file)
    }

    // Goes back to the start directory, closing the filter and folder
    // dialogs and clearing the search.
    fun returnToStart() {
        if (isLoading) return
        val start = startDir ?: return
        if (!start.isDirectory) {
            Toast.makeText(
                context, com.taldevik.launcher.R.string.fm_start_unavailable,
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        showFilter = false
        showNewFolder = false
        searchQuery = ""
        // Resets the drive before loading, so the next previousSelection becomes rootDir.
        selectedDir = rootDir
        loadDirectory(start)
    }

    // A copy/move counts as active while flagged running or while either job
    // has not completed yet.
    fun isOperationActive(): Boolean =
        operationRunning ||
            copyJob?.isCompleted == false ||
            moveJob?.isCompleted == false
}
