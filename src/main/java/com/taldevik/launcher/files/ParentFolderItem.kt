/*
 * Two item renderers for the parent-folder row, one for a lazy grid and one for a lazy list. Both
 * draw ParentFolderRow in compact or normal form from compactRows. A click forwards the whole
 * shared navigation state to requestNavigation with FileManagerNavigation.UP. That state covers
 * running operations, pending navigation, history, favorites, search, roots, listing and sorting.
 * Each instance only holds references to the caller's state holders, so every change goes into
 * that shared state and none is kept here.
 */
package com.taldevik.launcher.files

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.remember

// Grid item for the ".." row; clicking it requests navigation one level up.
internal class ParentFolderItem(
    private val onExit: () -> Unit,
    private val launchDir: File,
    private val context: Context,
    private val initialRoot: File,
    private val pickMode: Boolean,
    private val pickPrefs: SharedPreferences,
    private val scope: CoroutineScope,
    private val pickDirMode: Boolean,
    private val lowerExts: List<String>,
    private val listState: LazyListState,
    private val compactRows: MutableState<Boolean>,
    private val cancellingNavigation: MutableState<Boolean>,
    private val isOperationRunning: MutableState<Boolean>,
    private val operationJob: MutableState<Job?>,
    private val cancelledJob: MutableState<Job?>,
    private val pendingNavigation: MutableState<FileManagerNavigation?>,
    private val history: SnapshotStateList<Pair<File, File>>,
    private val showFavorites: MutableState<Boolean>,
    private val showSearch: MutableState<Boolean>,
    private val searchQuery: MutableState<String>,
    private val currentRoot: MutableState<File>,
    private val currentDir: MutableState<File>,
    private val shownRoot: MutableState<File>,
    private val listingJob: MutableState<Job?>,
    private val showHidden: MutableState<Boolean>,
    private val sortBy: MutableState<String>,
    private val sortDesc: MutableState<Boolean>,
    private val entries: MutableState<List<File>>,
) : @Composable (LazyGridItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyGridItemScope) {
        // The click lambda is built anew on each composition of this grid item, and
        // readCompactRows supplies the compact flag.
        ParentFolderRow(readCompactRows(compactRows), {
            // Arguments go in requestNavigation's positional order, and UP is the only direction
            // this item ever requests.
            requestNavigation(cancellingNavigation, isOperationRunning, operationJob, cancelledJob, pendingNavigation, onExit, history, launchDir, context, initialRoot, showFavorites, showSearch, searchQuery, currentRoot, pickMode, pickPrefs, scope, currentDir, shownRoot, listingJob, listState, pickDirMode, lowerExts, showHidden, sortBy, sortDesc, entries, FileManagerNavigation.UP)
        })
    }
}

/**
 * List-view version of the same row, which keeps its click lambda across recompositions.
 */
internal class ParentFolderListItem(
    private val onExit: () -> Unit,
    private val launchDir: File,
    private val context: Context,
    private val initialRoot: File,
    private val pickMode: Boolean,
    private val pickPrefs: SharedPreferences,
    private val scope: CoroutineScope,
    private val pickDirMode: Boolean,
    private val lowerExts: List<String>,
    private val listState: LazyListState,
    private val compactRows: MutableState<Boolean>,
    private val cancellingNavigation: MutableState<Boolean>,
    private val isOperationRunning: MutableState<Boolean>,
    private val operationJob: MutableState<Job?>,
    private val cancelledJob: MutableState<Job?>,
    private val pendingNavigation: MutableState<FileManagerNavigation?>,
    private val history: SnapshotStateList<Pair<File, File>>,
    private val showFavorites: MutableState<Boolean>,
    private val showSearch: MutableState<Boolean>,
    private val searchQuery: MutableState<String>,
    private val currentRoot: MutableState<File>,
    private val currentDir: MutableState<File>,
    private val shownRoot: MutableState<File>,
    private val listingJob: MutableState<Job?>,
    private val showHidden: MutableState<Boolean>,
    private val sortBy: MutableState<String>,
    private val sortDesc: MutableState<Boolean>,
    private val entries: MutableState<List<File>>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // Reading compactRows.value during composition subscribes this item to it, so toggling
        // compact rows recomposes the row.
        val compact = compactRows.value
        // remember returns the same lambda while every listed key is equal, so ParentFolderRow
        // gets a stable click callback. The MutableState holders are not keys, and their values
        // are read when the click happens.
        val onParentClick = remember(onExit, launchDir, context, initialRoot, pickMode, pickPrefs, scope, pickDirMode, lowerExts, listState) {
            {
                requestNavigation(
                    cancellingNavigation, isOperationRunning, operationJob, cancelledJob, pendingNavigation,
                    onExit, history, launchDir, context, initialRoot, showFavorites, showSearch, searchQuery,
                    currentRoot, pickMode, pickPrefs, scope, currentDir, shownRoot, listingJob, listState,
                    pickDirMode, lowerExts, showHidden, sortBy, sortDesc, entries,
                    FileManagerNavigation.UP,
                )
            }
        }
        // The row gets the compact flag read above and the remembered click callback.
        ParentFolderRow(compact, onParentClick)
    }
}
