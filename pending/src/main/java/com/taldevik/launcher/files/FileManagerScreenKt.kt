/*
 * Helpers for a file-browser screen that share no fields and work only on Compose state holders
 * passed in by the caller, so every write lands in holders the screen owns and triggers
 * recomposition for their readers. Navigation entry points (rail items, storage roots, rail
 * folders) first clear the busy flag and then hand the same bundle of holders to openDrive with
 * the target folder. The two content builders emit an optional ".." row or tile followed by one
 * item per file, keyed by absolute path. The rest are one-line getters and setters over single
 * holders.
 */
package com.taldevik.launcher.files

import android.widget.Toast
import androidx.compose.foundation.lazy.LazyListState
import com.taldevik.launcher.R
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.vector.ImageVector

// Without all-files access the drive is reported through the status message,
// otherwise the drive itself can't be read.
private fun showUnreadable(context: Context, statusMessage: MutableState<String?>, root: StorageRoot) {
    // With access missing, the status holder receives only the root's label, while the toast path
    // formats the label into the not-readable string.
    if (AllFilesAccess.missing()) setStatusMessage(statusMessage, root.label)
    else Toast.makeText(context, context.getString(R.string.fm_drive_not_readable, root.label), Toast.LENGTH_SHORT).show()
}

/**
 * Plain read of the holder; null means no label is set.
 */
private fun labelOf(state: MutableState<String?>): String? =
    state.value

/**
 * Plain read of the holder, the counterpart of setHint; null means no hint.
 */
private fun hintOf(state: MutableState<String?>): String? =
    state.value

/**
 * Toggles a whole batch at once. If allSelected is true, it removes every listed path and keeps
 * paths from elsewhere. Otherwise it adds them all. Example: selection {/a, /x} with files [/a,
 * /b] gives {/a, /x, /b} when allSelected is false and {/x} when true.
 */
private fun applySelection(files: List<File>, allSelected: Boolean, selectedPaths: MutableState<Set<String>>) {
    // Absolute paths are the selection key, the same string the lazy builders below use as item
    // keys.
    val paths = files.map { it.absolutePath }
    val set = selectedPathsOf(selectedPaths)
    // Set arithmetic collapses duplicates, so adding a path that is already selected is harmless,
    // and removing one that isn't selected is a no-op.
    setSelectedPaths(selectedPaths, if (allSelected) set - paths.toSet() else set + paths)
}

/**
 * Builds one rail entry for dir. It is marked selected only while busy is false and the current
 * drive path has the same absolute path as dir, so a busy screen shows no rail entry as selected.
 */
private fun locItem(
    busy: MutableState<Boolean>,
    drivePath: MutableState<File>,
    driveMode: MutableState<Boolean>,
    backStack: SnapshotStateList<Pair<File, File>>,
    pickMode: Boolean,
    prefs: SharedPreferences,
    scope: CoroutineScope,
    rootDir: MutableState<File>,
    lastDir: MutableState<File>,
    loadJob: MutableState<Job?>,
    listState: LazyListState,
    showHidden: Boolean,
    extensions: List<String>,
    loading: MutableState<Boolean>,
    loadError: MutableState<String?>,
    readOnly: MutableState<Boolean>,
    entries: MutableState<List<File>>,
    label: String,
    icon: ImageVector,
    dir: File,
    sub: String? = null
): RailItem =
    RailItem(
        label = label,
        icon = icon,
        selected = !isBusyOf(busy) && drivePathOf(drivePath).absolutePath == dir.absolutePath,
        sub = sub,
        onClick = {
            setBusy(busy, false)
            openDrive(
                drivePath, driveMode, backStack, pickMode, prefs, scope, rootDir, lastDir, loadJob,
                listState, showHidden, extensions, loading, loadError, readOnly, entries, dir
            )
        }
    )

/**
 * Clears busy first in both branches, so even a tap on an unreadable root leaves the screen
 * un-busy. Only a readable root is opened; otherwise the user is told through showUnreadable.
 */
private fun openStorageRoot(
    root: StorageRoot,
    busy: MutableState<Boolean>,
    drivePath: MutableState<File>,
    driveMode: MutableState<Boolean>,
    backStack: SnapshotStateList<Pair<File, File>>,
    pickMode: Boolean,
    prefs: SharedPreferences,
    scope: CoroutineScope,
    rootDir: MutableState<File>,
    lastDir: MutableState<File>,
    loadJob: MutableState<Job?>,
    listState: LazyListState,
    showHidden: Boolean,
    extensions: List<String>,
    loading: MutableState<Boolean>,
    loadError: MutableState<String?>,
    readOnly: MutableState<Boolean>,
    entries: MutableState<List<File>>,
    context: Context,
    statusMessage: MutableState<String?>
) {
    setBusy(busy, false)
    if (root.readable) {
        openDrive(
            drivePath, driveMode, backStack, pickMode, prefs, scope, rootDir, lastDir, loadJob,
            listState, showHidden, extensions, loading, loadError, readOnly, entries, root.dir
        )
    } else {
        showUnreadable(context, statusMessage, root)
    }
}

/**
 * Same as openStorageRoot but without a readability check: dir is passed straight to openDrive.
 */
private fun openRailDir(
    dir: File,
    busy: MutableState<Boolean>,
    drivePath: MutableState<File>,
    driveMode: MutableState<Boolean>,
    backStack: SnapshotStateList<Pair<File, File>>,
    pickMode: Boolean,
    prefs: SharedPreferences,
    scope: CoroutineScope,
    rootDir: MutableState<File>,
    lastDir: MutableState<File>,
    loadJob: MutableState<Job?>,
    listState: LazyListState,
    showHidden: Boolean,
    extensions: List<String>,
    loading: MutableState<Boolean>,
    loadError: MutableState<String?>,
    readOnly: MutableState<Boolean>,
    entries: MutableState<List<File>>
) {
    setBusy(busy, false)
    openDrive(
        drivePath, driveMode, backStack, pickMode, prefs, scope, rootDir, lastDir, loadJob,
        listState, showHidden, extensions, loading, loadError, readOnly, entries, dir
    )
}

/**
 * Stores the current file's absolute path and raises the shown count by exactly one without
 * reading the store back. The toast names the file by its last path segment.
 */
private fun addCurrentToFavorites(context: Context, currentFile: MutableState<File>, favoriteCount: MutableIntState) {
    FavoritesStore.add(context, currentFileOf(currentFile).absolutePath)
    // The count is advanced locally so the UI updates at once, with no need to requery the store.
    setFavoriteCount(favoriteCount, favoriteCountOf(favoriteCount) + 1)
    Toast.makeText(
        context,
        context.getString(R.string.fm_favorite_added, currentFileOf(currentFile).name),
        Toast.LENGTH_SHORT
    ).show()
}

/**
 * Grid variant of the folder contents. The ".." tile spans the full row width, so it sits alone
 * above the files. Unlike columnContent, it adds no empty-folder message when there are no files.
 */
private fun LazyGridScope.gridContent(
    showParent: Boolean,
    files: List<File>,
    onExit: () -> Unit,
    folder: File,
    context: Context,
    homeDir: File,
    pickMode: Boolean,
    prefs: SharedPreferences,
    scope: CoroutineScope,
    showHidden: Boolean,
    extensions: List<String>,
    listState: LazyListState,
    drivePath: MutableState<*>,
    driveMode: MutableState<*>,
    rootDir: MutableState<*>,
    lastDir: MutableState<*>,
    loadJob: MutableState<*>,
    loading: MutableState<*>,
    backStack: SnapshotStateList<Pair<File, File>>,
    loadError: MutableState<*>,
    readOnly: MutableState<*>,
    pasteSource: MutableState<*>,
    pasteTarget: MutableState<*>,
    clipboard: MutableState<*>,
    conflictFile: MutableState<*>,
    copyJob: MutableState<*>,
    renameTarget: MutableState<*>,
    deleteTarget: MutableState<*>,
    detailsTarget: MutableState<*>,
    entries: MutableState<List<File>>,
    onPick: (File) -> Unit,
    favoriteCount: MutableIntState,
    previewFile: MutableState<*>,
    dragFile: MutableState<*>,
    dropTarget: MutableState<*>,
    newFolderName: MutableState<*>,
    searchQuery: MutableState<*>,
    searchResults: MutableState<*>,
    renameText: MutableState<*>,
    menuFile: MutableState<*>,
    statusMessage: MutableState<*>
) {
    if (showParent) {
        // The fixed key ".." can't clash with file keys, which are absolute paths.
        item(key = "..", span = { GridItemSpan(maxLineSpan) }) {
            ParentGridTile(
                onExit, folder, context, homeDir, pickMode, prefs, scope, showHidden, extensions, listState,
                drivePath, driveMode, rootDir, lastDir, loadJob, loading, backStack, loadError, readOnly,
                pasteSource, pasteTarget, clipboard, conflictFile, copyJob, renameTarget, deleteTarget,
                detailsTarget, entries
            )
        }
    }
    // Keying by absolute path keeps each tile's state tied to its file when the list is reordered
    // or filtered.
    items(files, key = { it.absolutePath }) { file ->
        FileGridTile(
            file, pickMode, prefs, scope, showHidden, extensions, listState, onPick, context, favoriteCount,
            previewFile, dragFile, dropTarget, backStack, driveMode, clipboard, conflictFile, pasteTarget,
            copyJob, renameTarget, deleteTarget, detailsTarget, entries, newFolderName, searchQuery,
            searchResults, renameText, menuFile, statusMessage
        )
    }
}

/**
 * List variant of the folder contents. The ".." row is keyed like the grid tile but takes one
 * ordinary row.
 */
private fun LazyListScope.columnContent(
    showParent: Boolean,
    files: List<File>,
    onExit: () -> Unit,
    folder: File,
    context: Context,
    homeDir: File,
    pickMode: Boolean,
    prefs: SharedPreferences,
    scope: CoroutineScope,
    showHidden: Boolean,
    extensions: List<String>,
    listState: LazyListState,
    drivePath: MutableState<*>,
    driveMode: MutableState<*>,
    rootDir: MutableState<*>,
    lastDir: MutableState<*>,
    loadJob: MutableState<*>,
    loading: MutableState<*>,
    backStack: SnapshotStateList<Pair<File, File>>,
    loadError: MutableState<*>,
    readOnly: MutableState<*>,
    pasteSource: MutableState<*>,
    pasteTarget: MutableState<*>,
    clipboard: MutableState<*>,
    conflictFile: MutableState<*>,
    copyJob: MutableState<*>,
    renameTarget: MutableState<*>,
    deleteTarget: MutableState<*>,
    detailsTarget: MutableState<*>,
    entries: MutableState<List<File>>,
    onPick: (File) -> Unit,
    favoriteCount: MutableIntState,
    previewFile: MutableState<*>,
    dragFile: MutableState<*>,
    dropTarget: MutableState<*>,
    newFolderName: MutableState<*>,
    searchQuery: MutableState<*>,
    searchResults: MutableState<*>,
    renameText: MutableState<*>,
    menuFile: MutableState<*>,
    statusMessage: MutableState<*>
) {
    if (showParent) {
        item(key = "..") {
            ParentListRow(
                onExit, folder, context, homeDir, pickMode, prefs, scope, showHidden, extensions, listState,
                drivePath, driveMode, rootDir, lastDir, loadJob, loading, backStack, loadError, readOnly,
                pasteSource, pasteTarget, clipboard, conflictFile, copyJob, renameTarget, deleteTarget,
                detailsTarget, entries
            )
        }
    }
    // The empty check reads the entries holder, not the files argument, so the message depends on
    // the loaded folder contents while the rows come from files.
    if (entriesOf(entries).isEmpty()) {
        // The message item has no key, and it is the only item in that branch.
        item { EmptyFolderMessage() }
    } else {
        items(files, key = { it.absolutePath }) { file ->
            FileListRow(
                file, pickMode, prefs, scope, showHidden, extensions, listState, onPick, context, favoriteCount,
                drivePath, previewFile, dragFile, dropTarget, backStack, driveMode, clipboard, conflictFile,
                pasteTarget, copyJob, renameTarget, deleteTarget, detailsTarget, entries, newFolderName,
                searchQuery, searchResults, renameText, menuFile, statusMessage
            )
        }
    }
}

/**
 * One-line writers follow, one per holder. Each only assigns the value, and readers recompose on
 * the change.
 */
private fun setCurrentFile(state: MutableState<File>, file: File) {
    state.value = file
}

private fun setDrivePath(state: MutableState<File>, file: File) {
    state.value = file
}

private fun setEntries(state: MutableState<List<File>>, files: List<File>) {
    state.value = files
}

/**
 * The internal setters are also used from other files in this module, while the private ones are
 * used only here.
 */
internal fun setPasteSource(state: MutableState<File>, file: File) {
    state.value = file
}

internal fun setPasteTarget(state: MutableState<File>, file: File) {
    state.value = file
}

internal fun setClipboard(state: MutableState<List<File>>, files: List<File>) {
    state.value = files
}

internal fun setSelectedPaths(state: MutableState<Set<String>>, paths: Set<String>) {
    state.value = paths
}

internal fun setConflictFile(state: MutableState<File>, file: File) {
    state.value = file
}

private fun setConflictChoice(state: MutableState<ConflictChoice>, choice: ConflictChoice) {
    state.value = choice
}

/**
 * Only swaps the stored reference. A job already held is not cancelled by this call, and null
 * clears the slot.
 */
internal fun setCopyJob(state: MutableState<Job?>, job: Job?) {
    state.value = job
}

/**
 * As with setCopyJob, any cancel of the previous load must happen before this reference is
 * replaced.
 */
internal fun setLoadJob(state: MutableState<Job?>, job: Job?) {
    state.value = job
}

private fun setNavigation(state: MutableState<FileManagerNavigation>, navigation: FileManagerNavigation) {
    state.value = navigation
}

private fun setSearchResults(state: MutableState<List<File>>, files: List<File>) {
    state.value = files
}

private fun setSearchQuery(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setRenameText(state: MutableState<String?>, value: String?) {
    state.value = value
}

internal fun setRenameTarget(state: MutableState<File>, file: File) {
    state.value = file
}

internal fun setDeleteTarget(state: MutableState<File>, file: File) {
    state.value = file
}

internal fun setDetailsTarget(state: MutableState<File>, file: File) {
    state.value = file
}

internal fun setNewFolderName(state: MutableState<String?>, value: String?) {
    state.value = value
}

/**
 * MutableFloatState is written through floatValue, which avoids boxing the Float.
 */
private fun setProgress(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

/**
 * Written through intValue. addCurrentToFavorites passes the old count plus one.
 */
internal fun setFavoriteCount(state: MutableIntState, value: Int) {
    state.intValue = value
}

/**
 * Replaces only the stored job reference, and null clears it.
 */
private fun setScanJob(state: MutableState<Job?>, job: Job?) {
    state.value = job
}

private fun setPreviewFile(state: MutableState<File>, file: File) {
    state.value = file
}

/**
 * Primitive int holder, written through intValue like the favorite count.
 */
private fun setViewIndex(state: MutableIntState, value: Int) {
    state.intValue = value
}

/**
 * showUnreadable writes the drive label here when all-files access is missing, and null clears the
 * message.
 */
private fun setStatusMessage(state: MutableState<String?>, value: String?) {
    state.value = value
}

/**
 * Counterpart of labelOf, where null removes the label.
 */
private fun setLabel(state: MutableState<String?>, value: String?) {
    state.value = value
}

/**
 * Counterpart of hintOf, where null removes the hint.
 */
private fun setHint(state: MutableState<String?>, value: String?) {
    state.value = value
}
