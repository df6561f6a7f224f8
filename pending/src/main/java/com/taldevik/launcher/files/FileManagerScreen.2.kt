package com.taldevik.launcher.files

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.taldevik.launcher.R
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Directory navigation with back and up handling, unique naming for destinations, deletion run
// as a background job, and the prompt that asks how to resolve a file conflict.

internal fun navigate(
    navigation: FileManagerNavigation,
    onExit: (() -> Unit)?,
    startDir: File,
    storageRoot: File,
    pickMode: Boolean,
    pickDirMode: Boolean,
    lowerExts: List<String>,
    context: Context,
    pickPrefs: SharedPreferences,
    scope: CoroutineScope,
    navHistory: SnapshotStateList<Pair<File, File>>,
    currentDir: MutableState<File>,
    currentRoot: MutableState<File>,
    shownRoot: MutableState<File>,
    entries: MutableState<List<File>>,
    showHidden: MutableState<Boolean>,
    sortBy: MutableState<String>,
    sortDesc: MutableState<Boolean>,
    listState: LazyListState,
    dialogOpen: MutableState<Boolean>,
    backPending: MutableState<Boolean>,
    operationLabel: MutableState<String>,
    cancellingNavigation: MutableState<Boolean>,
    loadingJob: MutableState<Job?>,
) {
    // While a navigation cancel is under way, every request is dropped rather than queued.
    if (isCancellingNavigation(cancellingNavigation)) return
    when (navigation) {
        FileManagerNavigation.BACK -> {
            // A pending back flag swallows exactly one BACK press and clears itself, without
            // moving.
            if (hasPendingBack(backPending)) {
                setPendingBack(backPending, false)
                return
            }
            // Skip stale entries that are no longer directories.
            while (navHistory.isNotEmpty() && !navHistory.last().first.isDirectory) {
                navHistory.removeAt(navHistory.lastIndex)
            }
            // A back step across a root hop may end navigation instead.
            val prev = navHistory.lastOrNull()
            // When the previous entry lies across a root hop and the helper says so, the screen
            // exits and the history is left untouched.
            if (prev != null && backExitsAtRootHop(currentDirOf(currentDir), currentRootOf(currentRoot), prev)) {
                onExit?.invoke()
                return
            }
            val prevPop = navHistory.lastOrNull()
            if (prevPop != null) {
                navHistory.removeLastOrNull()
                // The root is restored from the entry before loading, so the load runs under the
                // root the directory was opened with.
                setCurrentRoot(currentRoot, prevPop.second)
                // Back keeps the earlier scroll position; UP below uses the loader's default
                // scroll handling.
                loadDirectory(
                    navHistory, pickMode, pickPrefs, scope, cancellingNavigation, currentDir, shownRoot,
                    currentRoot, loadingJob, listState, pickDirMode, lowerExts, showHidden, sortBy,
                    sortDesc, entries, prevPop.first, resetScroll = false
                )
            } else if (canNavigateUp(currentDirOf(currentDir), currentRootOf(currentRoot))) {
                val parent = currentDirOf(currentDir).parentFile
                if (parent != null) loadDirectory(
                    navHistory, pickMode, pickPrefs, scope, cancellingNavigation, currentDir, shownRoot,
                    currentRoot, loadingJob, listState, pickDirMode, lowerExts, showHidden, sortBy,
                    sortDesc, entries, parent, resetScroll = false
                )
            } else {
                // No history and already at the root, so back leaves the screen.
                onExit?.invoke()
            }
        }
        FileManagerNavigation.UP -> {
            if (hasPendingBack(backPending)) {
                setPendingBack(backPending, false)
                return
            }
            if (canNavigateUp(currentDirOf(currentDir), currentRootOf(currentRoot))) {
                val parent = currentDirOf(currentDir).parentFile
                if (parent != null) loadDirectory(
                    navHistory, pickMode, pickPrefs, scope, cancellingNavigation, currentDir, shownRoot,
                    currentRoot, loadingJob, listState, pickDirMode, lowerExts, showHidden, sortBy,
                    sortDesc, entries, parent
                )
            } else {
                // At the root, UP leaves the screen just like back does.
                onExit?.invoke()
            }
        }
        FileManagerNavigation.EXIT -> onExit?.invoke()
        FileManagerNavigation.RETURN_TO_START -> returnToStart(
            context, startDir, storageRoot, pickMode, pickDirMode, lowerExts,
            pickPrefs, scope, navHistory, currentDir, currentRoot, shownRoot,
            entries, showHidden, sortBy, sortDesc, listState, dialogOpen,
            backPending, operationLabel, cancellingNavigation, loadingJob
        )
    }
}

internal fun requestNavigation(
    navigation: FileManagerNavigation,
    onExit: (() -> Unit)?,
    startDir: File,
    storageRoot: File,
    pickMode: Boolean,
    pickDirMode: Boolean,
    lowerExts: List<String>,
    context: Context,
    pickPrefs: SharedPreferences,
    scope: CoroutineScope,
    navHistory: SnapshotStateList<Pair<File, File>>,
    currentDir: MutableState<File>,
    currentRoot: MutableState<File>,
    shownRoot: MutableState<File>,
    entries: MutableState<List<File>>,
    showHidden: MutableState<Boolean>,
    sortBy: MutableState<String>,
    sortDesc: MutableState<Boolean>,
    listState: LazyListState,
    dialogOpen: MutableState<Boolean>,
    backPending: MutableState<Boolean>,
    operationRunning: MutableState<Boolean>,
    operationJob: MutableState<Job?>,
    listingJob: MutableState<Job?>,
    operationLabel: MutableState<String>,
    cancellingNavigation: MutableState<Boolean>,
    pendingNavigation: MutableState<FileManagerNavigation?>,
    loadingJob: MutableState<Job?>,
) {
    if (isCancellingNavigation(cancellingNavigation)) return
    // A move, copy or listing in progress defers navigation; the single pending slot holds one
    // request.
    if (isOperationActive(operationRunning, operationJob, listingJob)) {
        setPendingNavigation(pendingNavigation, navigation)
        return
    }
    navigate(
        navigation, onExit, startDir, storageRoot, pickMode, pickDirMode, lowerExts,
        context, pickPrefs, scope, navHistory, currentDir, currentRoot, shownRoot,
        entries, showHidden, sortBy, sortDesc, listState, dialogOpen,
        backPending, operationLabel, cancellingNavigation, loadingJob
    )
}

// Generates a collision-free destination: "name (1).ext", "name (2).ext", etc.
private fun uniqueDestination(dir: File, name: String): File {
    val candidate = File(dir, name)
    // NOFOLLOW_LINKS makes a dangling symlink count as an existing name, so it is never
    // overwritten.
    if (!Files.exists(candidate.toPath(), LinkOption.NOFOLLOW_LINKS)) return candidate
    val dot = name.lastIndexOf('.')
    // dot > 0 keeps dotfiles whole: ".nomedia" becomes ".nomedia (1)", "photo.jpg" becomes "photo
    // (1).jpg", "a.tar.gz" becomes "a.tar (1).gz".
    val base = if (dot > 0) name.substring(0, dot) else name
    val ext = if (dot > 0) name.substring(dot) else ""
    var n = 1
    // There is no upper bound; the loop stops at the first free number.
    while (true) {
        val c = File(dir, "$base ($n)$ext")
        if (!Files.exists(c.toPath(), LinkOption.NOFOLLOW_LINKS)) return c
        n++
    }
}

private fun performDelete(
    scope: CoroutineScope, context: Context,
    operationLabel: MutableState<String>,
    currentDir: MutableState<File>, currentRoot: MutableState<File>,
    shownRoot: MutableState<File>, entries: MutableState<List<File>>,
    showHidden: MutableState<Boolean>, sortBy: MutableState<String>,
    sortDesc: MutableState<Boolean>, listState: LazyListState,
    operationRunning: MutableState<Boolean>,
    operationJob: MutableState<Job?>, cancellingNavigation: MutableState<Boolean>,
    navHistory: SnapshotStateList<Pair<File, File>>,
    pickMode: Boolean, pickPrefs: SharedPreferences,
    pickDirMode: Boolean, lowerExts: List<String>,
    loadingJob: MutableState<Job?>,
    listingJob: MutableState<Job?>,
    file: File
) {
    // A second delete is ignored while another operation or listing runs.
    if (isOperationActive(operationRunning, operationJob, listingJob)) return
    setOperationJob(
        operationJob,
        scope.launch {
            setOperationRunning(operationRunning, true)
            setOperationLabel(operationLabel, context.getString(R.string.fm_op_deleting))
            // The launching job is captured so the IO loop can see cancellation and the job slot
            // can be compared later.
            val job = coroutineContext[Job]
            val ok = withContext(Dispatchers.IO) {
                // Bottom-up order empties each directory before deleting it; all() stops at the
                // first failure or cancellation, leaving the rest in place.
                file.walkBottomUp().all { job?.isActive != false && it.delete() }
            }
            setOperationRunning(operationRunning, false)
            // The slot is cleared only if it still holds this job, so a newer operation is not
            // lost.
            if (operationJobOf(operationJob) === job) setOperationJob(operationJob, null)
            // The refresh does not push history, since the directory has not changed.
            loadDirectory(
                navHistory, pickMode, pickPrefs, scope, cancellingNavigation, currentDir, shownRoot,
                currentRoot, loadingJob, listState, pickDirMode, lowerExts, showHidden, sortBy,
                sortDesc, entries, currentDirOf(currentDir), pushHistory = false
            )
            if (!ok) Toast.makeText(context, R.string.fm_delete_failed, Toast.LENGTH_SHORT).show()
        }
    )
}

// Shows the conflict prompt for dest and waits until a choice is made or the prompt is dismissed.
private suspend fun askConflict(
    conflictFile: MutableState<File?>,
    conflictChoice: MutableState<ConflictChoice?>,
    dest: File
): ConflictChoice? {
    setConflictFile(conflictFile, dest)
    // The old choice is cleared after the file is set, so an answer from an earlier prompt is not
    // returned.
    setConflictChoice(conflictChoice, null)
    // Polls every 50 ms; a dismissed prompt clears the file and makes this return null.
    while (conflictFileOf(conflictFile) != null && conflictChoiceOf(conflictChoice) == null) delay(50)
    return conflictChoiceOf(conflictChoice)
}
