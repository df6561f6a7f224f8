/*
 * Suspends until a file operation's job completes, then resets the shared operation state,
 * refreshes the listing and passes the navigation action on to navigate. Most arguments are the
 * screen's shared state and are passed unchanged to loadDirectory and navigate. The steps run in a
 * fixed order: join, clear, reload, then navigate.
 */
package com.taldevik.launcher.files

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Waits for an operation job, clears the operation's state, reloads the current directory unless the
 * action is an exit, and then performs the requested navigation.
 */
internal suspend fun finishOperationJob(
    job: Job,
    action: FileManagerNavigation,
    operationJob: MutableState<Job?>,
    cancelledJob: MutableState<Job?>,
    pendingConflict: MutableState<File?>,
    isOperationRunning: MutableState<Boolean>,
    operationDeterminate: MutableState<Boolean>,
    cancellingNavigation: MutableState<Boolean>,
    currentDir: MutableState<File>,
    history: SnapshotStateList<Pair<File, File>>,
    pickMode: Boolean,
    pickPrefs: SharedPreferences,
    scope: CoroutineScope,
    shownRoot: MutableState<File>,
    currentRoot: MutableState<File>,
    listingJob: MutableState<Job?>,
    listState: LazyListState,
    pickDirMode: Boolean,
    lowerExts: List<String>,
    showHidden: MutableState<Boolean>,
    sortBy: MutableState<String>,
    sortDesc: MutableState<Boolean>,
    entries: MutableState<List<File>>,
    onExit: () -> Unit,
    launchDir: File,
    context: Context,
    initialRoot: File,
    showFavorites: MutableState<Boolean>,
    showSearch: MutableState<Boolean>,
    searchQuery: MutableState<String>,
) {
  // Returns once the job is finished, including when it was cancelled; if the calling coroutine
  // itself is cancelled while waiting here, none of the cleanup below runs.
  job.join()
  // Identity check: the slot is cleared only if it still holds this job, so a newer job stored
  // there in the meantime is not wiped.
  if (operationJob.value === job) {
    operationJob.value = null
  }
  if (cancelledJob.value === job) {
    cancelledJob.value = null
  }
  // These flags are reset unconditionally, whichever job the slots above now hold.
  pendingConflict.value = null
  isOperationRunning.value = false
  operationDeterminate.value = false
  cancellingNavigation.value = false
  // EXIT skips the reload; for any other action the listing of currentDir is rebuilt so it
  // reflects the directory after the operation.
  if (action != FileManagerNavigation.EXIT) {
    loadDirectory(
        history,
        pickMode,
        pickPrefs,
        scope,
        cancellingNavigation,
        currentDir,
        shownRoot,
        currentRoot,
        listingJob,
        listState,
        pickDirMode,
        lowerExts,
        showHidden,
        sortBy,
        sortDesc,
        entries,
        currentDir.value,
        false,
    )
  }
  navigate(
      onExit,
      history,
      cancellingNavigation,
      launchDir,
      context,
      initialRoot,
      showFavorites,
      showSearch,
      searchQuery,
      currentRoot,
      pickMode,
      pickPrefs,
      scope,
      currentDir,
      shownRoot,
      listingJob,
      listState,
      pickDirMode,
      lowerExts,
      showHidden,
      sortBy,
      sortDesc,
      entries,
      action,
  )
}
