/*
 * Shows a browsable listing of device storage that also serves as a file or folder picker, with
 * copy, cut, paste, delete, rename, new-folder and properties actions. FileManagerScreen keeps its
 * screen state in remembered Compose state holders and hands those holders to top-level helpers.
 * The helpers launch coroutines that list folders or change files on the IO dispatcher and then
 * write the results back into the same holders. The paste, delete, rename and folder helpers shown
 * here set the running flag, store their Job in the shared copy job slot and reload when done, so
 * a second operation can see that one is still in flight. A paste that meets an existing name
 * suspends and polls the conflict state until the dialog composed by the screen writes a choice,
 * and a navigation left in the screen's navigation slot is replayed through finishOperationJob
 * together with the running job.
 */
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
import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.taldevik.launcher.R
import java.nio.file.Files
import java.nio.file.LinkOption
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import kotlinx.coroutines.ensureActive
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import android.text.format.Formatter
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.res.pluralStringResource
import java.text.DateFormat
import java.util.Date

/**
 * Composable entry point. With pickMode the listing keeps folders plus files whose names end in
 * one of pickExtensions, and with pickDirMode it keeps only folders and adds a choose button that
 * passes the folder being shown to onPick. onExit runs when back has nowhere left to go.
 * Everything below the state declarations is driven by the local loadDirectory, which is the only
 * writer of entries in this function.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun FileManagerScreen(
    pickMode: Boolean = false,
    pickExtensions: List<String> = emptyList(),
    pickDirMode: Boolean = false,
    onPick: ((File) -> Unit)? = null,
    onExit: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val preferences = remember {
        // Opened once per composition; in pick mode the last folder entered is written here under
        // lastFilePickerDir and read back on the next open.
        context.getSharedPreferences(FileManagerNativeFs.FM_PREFS, Context.MODE_PRIVATE)
    }
    // The stored path is read only in pick mode; otherwise, or when nothing is stored, the start
    // is the external storage directory. The stored folder is not checked here, but returnToStart
    // refuses to load it unless it is a directory.
    val lastPickerDir = remember {
        val stored = if (pickMode) preferences.getString("lastFilePickerDir", null) else null
        stored?.let { runCatching { File(it) }.getOrNull() } ?: Environment.getExternalStorageDirectory()
    }
    // Fixed for the life of the composition, because lastPickerDir is remembered without keys.
    val startDir = lastPickerDir
    // Both the extensions and the file names are lowercased before comparing, so pickExtensions
    // ["PDF"] matches "Report.Pdf".
    val lowerExts = remember(pickExtensions) { pickExtensions.map { it.lowercase() } }

    // Kept as a holder, not only as a delegate, because the top-level helpers receive
    // currentDirState and both read and write it.
    val currentDirState = remember { mutableStateOf(startDir) }
    var currentDir by currentDirState
    // Each history entry pairs a directory with the drive it was opened from.
    val history = remember { mutableStateListOf<Pair<File, File>>() }
    // Primary storage; it is the initial drive and the drive that returnToStart selects again.
    val rootDir = remember { Environment.getExternalStorageDirectory() }
    // Drive the user is currently browsing; copied into previousSelection
    // whenever a directory is loaded.
    val selectedDirState = remember { mutableStateOf<File>(rootDir) }
    var selectedDir by selectedDirState
    val previousSelectionState = remember { mutableStateOf<File>(rootDir) }
    var previousSelection by previousSelectionState
    // The most recent listing coroutine. The screen passes this same holder to helpers as their
    // listing job, and the pending-navigation effect falls back to it when no operation job is
    // set.
    val loadJobState = remember { mutableStateOf<Job?>(null) }
    var loadJob by loadJobState
    // Cancellable jobs for the copy/move operations the screen launches.
    val operationRunningState = remember { mutableStateOf(false) }
    var operationRunning by operationRunningState
    // Shared operation slot: paste, single delete, rename and new folder store their Job here
    // through their operationJob parameter, and the multiple delete assigns it directly.
    val copyJobState = remember { mutableStateOf<Job?>(null) }
    var copyJob by copyJobState
    // Counted only by the local isOperationActive; it has no assignment in this function.
    var moveJob by remember { mutableStateOf<Job?>(null) }
    var partialPendingEntries by remember { mutableStateOf<List<File>>(emptyList()) }
    var partialPendingDir by remember { mutableStateOf<File?>(null) }
    var operationPaused by remember { mutableStateOf(false) }
    // Written by the conflict dialog's buttons and reset to null by askConflict before each
    // question, so a choice from an earlier conflict is never returned again.
    val conflictChoice = remember { mutableStateOf<ConflictChoice?>(null) }
    // The name a paste asks about; the conflict prompt shows while it is set.
    val conflictFile = remember { mutableStateOf<File?>(null) }
    // When true at the moment a choice arrives, performPaste reuses that choice for every later
    // conflict in the same batch without asking.
    val conflictApplyToAll = remember { mutableStateOf(false) }
    // Filled by the Copy and Cut buttons from the current selection; the paste button is shown
    // while it is non-empty, and performPaste empties it after running.
    val clipboardFiles = remember { mutableStateOf<List<File>>(emptyList()) }
    // Decides whether the paste moves (true) or copies (false) the clipboard files.
    val isCutOperation = remember { mutableStateOf(false) }
    val showMenuFor = remember { mutableStateOf<File?>(null) }
    // Written by performPaste as a fraction from 0f to 1f of the item being transferred.
    val operationProgress = remember { mutableFloatStateOf(0f) }
    val operationDeterminate = remember { mutableStateOf(false) }
    val operationLabel = remember { mutableStateOf("") }
    val selectionMode = remember { mutableStateOf(false) }
    // navigate and requestNavigation return at once while isCancellingNavigation reports this
    // holder as set.
    val cancellingNavigation = remember { mutableStateOf(false) }
    var showConflict by remember { mutableStateOf(false) }
    // A navigation asked for while an operation runs; it runs once the operation has finished.
    val navigation = remember { mutableStateOf<FileManagerNavigation?>(null) }
    // Passed to ParentFolderListItem and finishOperationJob.
    val cancelledJob = remember { mutableStateOf<Job?>(null) }

    // Blocks navigation while set.
    var isLoading by remember { mutableStateOf(false) }
    val entriesState = remember { mutableStateOf<List<File>>(emptyList()) }
    var entries by entriesState

    val showHiddenState = remember { mutableStateOf(false) }
    var showHidden by showHiddenState
    // Sort keys "nome", "tamanho" and "data" pair with the fm_sort_name, fm_sort_size and
    // fm_sort_date menu labels; any other value sorts by name.
    val sortByState = remember { mutableStateOf("nome") }
    var sortBy by sortByState
    // Reverses the whole comparator, name tiebreak included, but folders are still placed before
    // files afterwards.
    val sortDescState = remember { mutableStateOf(false) }
    var sortDesc by sortDescState

    var filesystemResults by remember { mutableStateOf<List<File>>(emptyList()) }
    var selectedIndex by remember { mutableIntStateOf(0) }
    var scrollFraction by remember { mutableFloatStateOf(0f) }
    val listState = rememberLazyListState()

    val showFilterState = remember { mutableStateOf(false) }
    var showFilter by showFilterState
    val searchQueryState = remember { mutableStateOf("") }
    var searchQuery by searchQueryState
    val showFavorites = remember { mutableStateOf(false) }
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

    // Holds absolute paths. Actions filter entries by these paths, so paths selected in a folder
    // that is no longer shown match nothing.
    val selectedPathsState = remember { mutableStateOf(emptySet<String>()) }
    var selectedPaths by selectedPathsState
    // The entry whose delete waits for its confirm.
    val selectedFile = remember { mutableStateOf<File?>(null) }
    val renameTarget = remember { mutableStateOf<File?>(null) }
    val propertiesTarget = remember { mutableStateOf<File?>(null) }
    // Counter passed to the item rows.
    val favTick = remember { mutableIntStateOf(0) }
    val compactRows = remember { mutableStateOf(false) }
    var pendingDirForPick by remember { mutableStateOf<File?>(null) }

    // True when no pick extensions are set or the file name ends with one of them.
    fun matchesPickExt(file: File): Boolean {
        // An empty extension list lets every file through.
        if (lowerExts.isEmpty()) return true
        val name = file.name.lowercase()
        // The dot is added before the extension, so "pdf" matches "a.pdf" but not "notpdf"; "gz"
        // and "tar.gz" both match "x.tar.gz".
        return lowerExts.any { name.endsWith(".$it") }
    }

    // Switches currentDir synchronously, so the path text updates at once while entries keep the
    // old listing until the coroutine below finishes.
    fun loadDirectory(file: File, resetScroll: Boolean = true, addToHistory: Boolean = true) {
        // Nothing in this function sets isLoading, so this guard only matters if the flag is set.
        if (isLoading) return
        // History holds at most the 50 most recent entries.
        if (addToHistory && file != currentDir) {
            // Pushed before currentDir and previousSelection are overwritten, so the pair records
            // the folder being left and the drive it was opened from.
            history.add(currentDir to previousSelection)
            // With 50 entries already stored, adding one makes 51 and the oldest entry is dropped.
            if (history.size > 50) history.removeAt(0)
        }

        currentDir = file
        // openDrive sets selectedDir before calling here, so previousSelection becomes the new
        // drive and the next history pair records it.
        previousSelection = selectedDir
        // Remember the last directory the user entered in the picker so the next
        // open lands directly there.
        if (pickMode) {
            // apply writes asynchronously; the stored path is read back only when the screen is
            // composed again.
            preferences.edit()
                .putString("lastFilePickerDir", file.absolutePath).apply()
        }

        // Cancel a previous load that's still running.
        loadJob?.cancel()
        // Runs in the composition's scope, so the listing is cancelled when the screen leaves
        // composition as well as when a newer load replaces it.
        loadJob = scope.launch {
                val directoryEntries = withContext(Dispatchers.IO) {
                    // listFiles returns null for an unreadable path or a non-directory; orEmpty
                    // turns that into an empty listing instead of an error.
                    val listed = file.listFiles()?.toList().orEmpty().filter { entry ->
                        (showHidden || !entry.isHidden) && when {
                            pickDirMode -> entry.isDirectory
                            pickMode -> entry.isDirectory || matchesPickExt(entry)
                            else -> true
                        }
                    }
                    val byName = compareBy<File> { it.name.lowercase() }
                    // Size and date sort ties by lowercase name, e.g. sizes c=5, a=10, b=10 give
                    // c, a, b ascending and b, a, c when reversed.
                    val comparator = when (sortBy) {
                        "tamanho" -> compareBy<File> { it.length() }.then(byName)
                        "data" -> compareBy<File> { it.lastModified() }.then(byName)
                        else -> byName
                    }
                    val sorted = listed.sortedWith(if (sortDesc) comparator.reversed() else comparator)
                    // The two filters keep the sorted order inside each group, so folders appear
                    // first, each group in the chosen order.
                    sorted.filter { it.isDirectory } + sorted.filterNot { it.isDirectory }
                }
                // Drop the listing if the user navigated elsewhere meanwhile.
                if (currentDir != file) return@launch
                // Back on the scope's dispatcher after withContext, so the state write happens on
                // the composition's thread.
                entries = directoryEntries
                // Item 0 is the ".." row, so this scrolls to the very top of the list.
                if (resetScroll) listState.scrollToItem(0)
            }
    }

    // Switches to another root drive and opens it.
    fun openDrive(file: File) {
        // Same guard as loadDirectory, checked before selectedDir is changed.
        if (isLoading) return
        selectedDir = file
        loadDirectory(file)
    }

    // Goes back to the start directory, closing the filter and folder
    // dialogs and clearing the search.
    fun returnToStart() {
        if (isLoading) return
        val start = startDir ?: return
        // A start folder that was deleted, unmounted or is not a folder only shows a toast; the
        // current folder stays as it is.
        if (!start.isDirectory) {
            Toast.makeText(
                context, com.taldevik.launcher.R.string.fm_start_unavailable,
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        // Closing the filter and clearing the query means the start folder is shown unfiltered.
        showFilter = false
        showNewFolder = false
        searchQuery = ""
        // Resets the drive to primary storage even when the start folder lies on another drive.
        selectedDir = rootDir
        loadDirectory(start)
    }

    // A copy/move counts as active while flagged running or while either job
    // has not completed yet.
    fun isOperationActive(): Boolean =
        operationRunning ||
            copyJob?.isCompleted == false ||
            moveJob?.isCompleted == false

    // Set by the item rows; while non-null the text editor replaces the whole screen.
    val editingTargetState = remember { mutableStateOf<File?>(null) }
    var editingTarget by editingTargetState
    // Runs once, on first composition; addToHistory = false keeps the opening folder out of
    // history.
    LaunchedEffect(Unit) { loadDirectory(currentDir, addToHistory = false) }
    // Back returns to the folder left last, then goes up, and leaves the screen at the top.
    BackHandler(editingTarget == null) {
        // Popped before the branches are chosen. With history [(/sdcard, root), (/sdcard/Music,
        // root)] and /sdcard/Music/Rock open, back loads /sdcard/Music and restores drive root.
        val prev = history.removeLastOrNull()
        val parent = currentDir.parentFile
        when {
            prev != null -> {
                selectedDir = prev.second
                loadDirectory(prev.first, resetScroll = false, addToHistory = false)
            }
            // With no history, back climbs to the parent until the folder equals the selected
            // drive, and only then exits; the climb is not recorded in history.
            currentDir != selectedDir && parent != null -> loadDirectory(parent, addToHistory = false)
            else -> onExit?.invoke()
        }
    }
    val editing = editingTarget
    // State remembered above this point survives while the editor is open; anything remembered
    // further down is created again when the editor closes.
    if (editing != null) {
        TextEditorScreen(editing, onExit = { editingTarget = null })
        return
    }
    Column(Modifier.fillMaxSize().testTag("file-manager")) {
        Text(currentDir.absolutePath, Modifier.padding(12.dp).testTag("fm-path"))
        // Read once per composition of the column; each drive carries a directory, a label and a
        // readable flag.
        val drives = remember { StorageRoots.list(context) }
        // The reload after a change of the hidden files or the order keeps the folder and its scroll.
        fun reload() = loadDirectory(currentDir, resetScroll = false, addToHistory = false)
        Row(Modifier.horizontalScroll(rememberScrollState())) {
            // An unreadable drive only shows a toast naming it and is never opened.
            for (drive in drives) TextButton(onClick = {
                if (drive.readable) openDrive(drive.dir)
                else Toast.makeText(context, context.getString(R.string.fm_drive_not_readable, drive.label), Toast.LENGTH_SHORT).show()
            }) { Text(drive.label) }
            // The name field is cleared each time the dialog opens, so no text from the last
            // folder is carried over.
            TextButton(onClick = { newFolderName = ""; showNewFolder = true }, modifier = Modifier.testTag("fm-new-folder")) {
                Text(stringResource(R.string.fm_new_folder))
            }
            // The state is flipped before reload, so the listing coroutine already reads the new
            // showHidden value.
            TextButton(onClick = { showHidden = !showHidden; reload() }) {
                Text(stringResource(if (showHidden) R.string.fm_hide_hidden else R.string.fm_show_hidden))
            }
            Box {
                TextButton(onClick = { showSort = true }) { Text(stringResource(R.string.fm_sort)) }
                // Picking the order already in use reverses it.
                DropdownMenu(expanded = showSort, onDismissRequest = { showSort = false }) {
                    for ((key, label) in listOf("nome" to R.string.fm_sort_name, "tamanho" to R.string.fm_sort_size, "data" to R.string.fm_sort_date)) {
                        DropdownMenuItem(text = { Text(stringResource(label)) }, onClick = {
                            sortDesc = sortBy == key && !sortDesc
                            sortBy = key
                            showSort = false
                            reload()
                        })
                    }
                }
            }
            // Toggling also clears the query, so closing the filter brings back the full listing.
            TextButton(onClick = { showFilter = !showFilter; searchQuery = "" }) { Text(stringResource(R.string.fm_filter)) }
            if (selectionMode.value) {
                // Computed from the current listing, so only selected entries of the folder on
                // screen go to the clipboard or the delete dialog.
                val picked = entries.filter { it.absolutePath in selectedPaths }
                TextButton(onClick = { clipboardFiles.value = picked; isCutOperation.value = false }) { Text(stringResource(R.string.fm_copy)) }
                TextButton(onClick = { clipboardFiles.value = picked; isCutOperation.value = true }) { Text(stringResource(R.string.fm_cut)) }
                // Hidden in pick mode. The dialog opens only when something visible is selected.
                if (!pickMode) TextButton(onClick = { showDelete = picked.isNotEmpty() }, modifier = Modifier.testTag("fm-delete-selected")) {
                    Text(stringResource(R.string.fm_delete))
                }
                TextButton(onClick = { selectionMode.value = false; selectedPaths = emptySet() }) { Text(stringResource(R.string.common_cancel)) }
            }
        }
        if (pickDirMode) {
            // Reports the folder on screen, not a selected entry.
            TextButton(onClick = { onPick?.invoke(currentDir) }, modifier = Modifier.testTag("fm-pick-dir")) {
                Text(stringResource(R.string.setup_choose))
            }
        }
        if (clipboardFiles.value.isNotEmpty()) {
            TextButton(onClick = {
                performPaste(
                    scope, clipboardFiles, operationRunningState, copyJobState, loadJobState, currentDirState,
                    isCutOperation, context, operationProgress, operationDeterminate, operationLabel, conflictFile,
                    conflictChoice, conflictApplyToAll, selectionMode, selectedPathsState, history, pickMode,
                    preferences, cancellingNavigation, selectedDirState, previousSelectionState, loadJobState,
                    listState, pickDirMode, lowerExts, showHiddenState, sortByState, sortDescState, entriesState
                )
            }, modifier = Modifier.testTag("fm-paste")) {
                Text(stringResource(R.string.fm_paste))
            }
        }
        if (showFilter) OutlinedTextField(
            searchQuery, { searchQuery = it }, Modifier.fillMaxWidth().testTag("fm-filter"), singleLine = true,
        )
        // The filter narrows the listing by name.
        val shown = if (searchQuery.isBlank()) entries else entries.filter { it.name.contains(searchQuery, ignoreCase = true) }
        // Receives the filtered list, so the row index given below refers to shown and not to
        // entries.
        val itemContent = FileManagerScreenItemContent(
            shown, pickMode, preferences, scope, pickDirMode, lowerExts, listState, onPick, context, favTick,
            compactRows, selectionMode, selectedPathsState, showMenuFor, history, cancellingNavigation,
            currentDirState, selectedDirState, previousSelectionState, loadJobState, showHiddenState, sortByState,
            sortDescState, entriesState, clipboardFiles, isCutOperation, selectedFile, renameTarget,
            propertiesTarget, editingTargetState,
        )
        LazyColumn(Modifier.weight(1f), state = listState) {
            // The ".." row always comes first, even in an empty or filtered listing; its content
            // is a function applied to this item scope.
            item("..") {
                ParentFolderListItem(
                    { onExit?.invoke() }, startDir, context, rootDir, pickMode, preferences, scope, pickDirMode,
                    lowerExts, listState, compactRows, cancellingNavigation, operationRunningState, copyJobState,
                    cancelledJob, navigation, history, showFavorites, showFilterState, searchQueryState,
                    previousSelectionState, currentDirState, selectedDirState, loadJobState, showHiddenState,
                    sortByState, sortDescState, entriesState,
                )(this)
            }
            // Keyed by path, which is unique within one listing, so rows keep their state across
            // reloads and reorders.
            items(shown.size, key = { shown[it].path }) { itemContent(this, it) }
        }
    }
    val asking = conflictFile.value
    if (asking != null) {
        // A choice clears the asked name too, which ends askConflict's wait with that choice.
        fun choose(choice: ConflictChoice) {
            conflictChoice.value = choice
            conflictFile.value = null
        }
        // Dismissing the dialog clears the asked name without a choice; askConflict then returns
        // null and the item is skipped.
        OutlinedAlertDialog(
            onDismissRequest = { conflictFile.value = null },
            title = { Text(stringResource(R.string.fm_conflict_title, asking.name)) },
            confirmButton = {
                TextButton(onClick = { choose(ConflictChoice.OVERWRITE) }) { Text(stringResource(R.string.fm_conflict_overwrite)) }
                TextButton(onClick = { choose(ConflictChoice.KEEP_BOTH) }) { Text(stringResource(R.string.fm_conflict_keep_both)) }
            },
            dismissButton = {
                TextButton(onClick = { choose(ConflictChoice.SKIP) }) { Text(stringResource(R.string.fm_conflict_skip)) }
            },
        )
    }
    val deleting = selectedFile.value
    // The selection is only turned into a list of names while showDelete is set.
    val victims = if (showDelete) entries.filter { it.absolutePath in selectedPaths } else emptyList()
    if (deleting != null || victims.isNotEmpty()) {
        // One pending single delete wins over any selection, e.g. three selected paths with no
        // single target give the plural title for 3.
        val count = if (deleting != null) 1 else victims.size
        OutlinedAlertDialog(
            onDismissRequest = { selectedFile.value = null; showDelete = false },
            title = { Text(pluralStringResource(R.plurals.fm_delete_items_title, count, count)) },
            text = { Text((deleting?.let { listOf(it) } ?: victims).joinToString("\n") { it.name }) },
            confirmButton = {
                TextButton(onClick = {
                    selectedFile.value = null
                    showDelete = false
                    if (deleting != null) performDelete(
                        scope, context, operationLabel, currentDirState, previousSelectionState, selectedDirState,
                        entriesState, showHiddenState, sortByState, sortDescState, listState, operationRunningState,
                        copyJobState, cancellingNavigation, history, pickMode, preferences, pickDirMode, lowerExts,
                        loadJobState, loadJobState, deleting,
                    ) else if (!isOperationActive(operationRunningState, copyJobState, loadJobState)) {
                        // Deleting the selection ends the selection session.
                        selectionMode.value = false
                        selectedPaths = emptySet()
                        // Stored in the shared operation slot so later operations and the
                        // navigation effect see the delete as active.
                        copyJob = scope.launch {
                            deleteVictims(
                                victims, context, operationRunningState, operationLabel, copyJobState, currentDirState,
                                history, pickMode, preferences, scope, cancellingNavigation, selectedDirState,
                                previousSelectionState, loadJobState, listState, pickDirMode, lowerExts, showHiddenState,
                                sortByState, sortDescState, entriesState,
                            )
                        }
                    }
                }, modifier = Modifier.testTag("fm-delete-confirm")) { Text(stringResource(R.string.fm_delete)) }
            },
            dismissButton = {
                TextButton(onClick = { selectedFile.value = null; showDelete = false }) { Text(stringResource(R.string.common_cancel)) }
            },
        )
    }
    val renaming = renameTarget.value
    if (renaming != null) {
        // Keyed on the target, so opening rename on another file starts from that file's name.
        var name by remember(renaming) { mutableStateOf(renaming.name) }
        OutlinedAlertDialog(
            onDismissRequest = { renameTarget.value = null },
            title = { Text(stringResource(R.string.fm_rename)) },
            text = { OutlinedTextField(name, { name = it }, Modifier.testTag("fm-name"), singleLine = true) },
            confirmButton = {
                TextButton(onClick = {
                    renameTarget.value = null
                    if (name.isNotBlank() && name != renaming.name) performRename(
                        context, scope, operationRunningState, copyJobState, operationLabel, loadJobState,
                        { loadDirectory(currentDir, resetScroll = false, addToHistory = false) }, renaming, name,
                    )
                }, modifier = Modifier.testTag("fm-name-confirm")) { Text(stringResource(R.string.common_ok)) }
            },
            dismissButton = { TextButton(onClick = { renameTarget.value = null }) { Text(stringResource(R.string.common_cancel)) } },
        )
    }
    if (showNewFolder) {
        OutlinedAlertDialog(
            onDismissRequest = { showNewFolder = false },
            title = { Text(stringResource(R.string.fm_new_folder)) },
            text = { OutlinedTextField(newFolderName, { newFolderName = it }, Modifier.testTag("fm-name"), singleLine = true) },
            confirmButton = {
                TextButton(onClick = {
                    showNewFolder = false
                    if (newFolderName.isNotBlank()) createFolder(
                        context, scope, operationRunningState, copyJobState, operationLabel, loadJobState,
                        { loadDirectory(currentDir, resetScroll = false, addToHistory = false) }, currentDir, newFolderName,
                    )
                }, modifier = Modifier.testTag("fm-name-confirm")) { Text(stringResource(R.string.common_ok)) }
            },
            dismissButton = { TextButton(onClick = { showNewFolder = false }) { Text(stringResource(R.string.common_cancel)) } },
        )
    }
    val details = propertiesTarget.value
    if (details != null) {
        OutlinedAlertDialog(
            onDismissRequest = { propertiesTarget.value = null },
            title = { Text(details.name) },
            text = {
                Column {
                    Text(details.absolutePath)
                    // list returns null for a plain file, so count becomes 0 there; the count is
                    // shown only for folders. The folder is read during composition, on the main
                    // thread.
                    val count = details.list()?.size ?: 0
                    Text(
                        if (details.isDirectory) pluralStringResource(R.plurals.fm_items, count, count)
                        else Formatter.formatFileSize(context, details.length())
                    )
                    // For a path that no longer exists lastModified gives 0, which formats as the
                    // epoch.
                    Text(DateFormat.getDateTimeInstance().format(Date(details.lastModified())))
                }
            },
            confirmButton = { TextButton(onClick = { propertiesTarget.value = null }) { Text(stringResource(R.string.common_close)) } },
        )
    }
    // A navigation deferred by a running operation runs once that operation has finished; the
    // slot is cleared after it, since clearing it restarts this effect.
    LaunchedEffect(navigation.value) {
        // Also reached after the slot is cleared below, where it returns straight away.
        val next = navigation.value ?: return@LaunchedEffect
        // The operation job is preferred; the listing job is used only when no operation job is
        // set.
        val job = copyJob ?: loadJob
        if (job != null) finishOperationJob(
            job, next, copyJobState, cancelledJob, conflictFile, operationRunningState, operationDeterminate,
            cancellingNavigation, currentDirState, history, pickMode, preferences, scope, selectedDirState,
            previousSelectionState, loadJobState, listState, pickDirMode, lowerExts, showHiddenState, sortByState,
            sortDescState, entriesState, { onExit?.invoke() }, startDir, context, rootDir, showFavorites,
            showFilterState, searchQueryState,
        )
        navigation.value = null
    }
}

/**
 * Pastes the clipboard into the folder shown at the moment of the call, moving when the clipboard
 * came from Cut and copying otherwise. It returns at once when the clipboard is empty or
 * isOperationActive reports a running operation. The coroutine handles one file at a time, counts
 * completions, failures and skips, then clears the clipboard and selection, reloads the current
 * folder and reports the counts in a toast.
 */
private fun performPaste(
    scope: CoroutineScope,
    clipboardFilesState: androidx.compose.runtime.MutableState<List<File>>,
    isOperationRunningState: androidx.compose.runtime.MutableState<Boolean>,
    operationJobState: androidx.compose.runtime.MutableState<Job?>,
    navigationJobState: androidx.compose.runtime.MutableState<Job?>,
    currentDirState: androidx.compose.runtime.MutableState<File>,
    isCutState: androidx.compose.runtime.MutableState<Boolean>,
    context: android.content.Context,
    operationProgressState: androidx.compose.runtime.MutableFloatState,
    operationDeterminateState: androidx.compose.runtime.MutableState<Boolean>,
    operationLabelState: androidx.compose.runtime.MutableState<String>,
    pendingConflictState: androidx.compose.runtime.MutableState<File?>,
    conflictChoiceState: androidx.compose.runtime.MutableState<ConflictChoice?>,
    conflictApplyToAllState: androidx.compose.runtime.MutableState<Boolean>,
    selectionModeState: androidx.compose.runtime.MutableState<Boolean>,
    selectedPathsState: androidx.compose.runtime.MutableState<Set<String>>,
    history: androidx.compose.runtime.snapshots.SnapshotStateList<Pair<File, File>>,
    pickMode: Boolean,
    prefs: android.content.SharedPreferences,
    cancellingNavigationState: androidx.compose.runtime.MutableState<Boolean>,
    shownRootState: androidx.compose.runtime.MutableState<File>,
    currentRootState: androidx.compose.runtime.MutableState<File>,
    listingJobState: androidx.compose.runtime.MutableState<Job?>,
    listState: LazyListState,
    pickDirMode: Boolean,
    filterList: List<String>,
    showHiddenState: androidx.compose.runtime.MutableState<Boolean>,
    sortModeState: androidx.compose.runtime.MutableState<String>,
    sortAscState: androidx.compose.runtime.MutableState<Boolean>,
    filesState: androidx.compose.runtime.MutableState<List<File>>
) {
    val files = clipboardFilesState.value
    if (files.isEmpty() || isOperationActive(isOperationRunningState, operationJobState, navigationJobState)) return

    // Read before launching, so navigating during the paste does not change where the remaining
    // files go.
    val dest = currentDirState.value
    val isCut = isCutState.value

    val opJob = scope.launch {
        operationProgressState.floatValue = 0f
        operationDeterminateState.value = true
        operationLabelState.value = context.getString(
            if (isCut) R.string.fm_op_moving else R.string.fm_op_copying
        )
        isOperationRunningState.value = true
        // The coroutine's own Job; the progress callback checks it for cancellation, and the end
        // of the run compares against it before clearing the shared slot.
        val myJob = coroutineContext[kotlinx.coroutines.Job]
        var completed = 0
        var failed = 0
        var skipped = 0
        val n = files.size
        var stickyChoice: ConflictChoice? = null
        for (src in files) {
            // A folder cannot go into itself or its own subtree, e.g. /sdcard/A into /sdcard/A/B
            // counts as failed.
            if (src.isDirectory && isWithin(dest, src)) {
                failed++
                continue
            }
            // A cut into the item's own directory is a no-op; count it as skipped.
            if (isCut && src.parentFile?.absolutePath == dest.absolutePath) {
                skipped++
                continue
            }
            var target = File(dest, src.name)
            // NOFOLLOW_LINKS makes a symbolic link at the target count as existing even when it
            // points nowhere.
            if (java.nio.file.Files.exists(target.toPath(), java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
                // The choice becomes sticky only if apply-to-all was set when the answer arrived,
                // e.g. KEEP_BOTH then gives "photo (1).jpg", "clip (1).mp4" without further
                // prompts.
                val choice = stickyChoice ?: askConflict(pendingConflictState, conflictChoiceState, src).also {
                    if (it != null && conflictApplyToAllState.value) stickyChoice = it
                }
                when (choice) {
                    // OVERWRITE and MERGE keep the existing target path; what happens to its
                    // content is left to FileOps.
                    ConflictChoice.OVERWRITE, ConflictChoice.MERGE -> Unit
                    ConflictChoice.KEEP_BOTH -> target = uniqueDestination(dest, src.name)
                    // A dismissed prompt gives null and is counted as skipped, like SKIP and ASK.
                    ConflictChoice.SKIP, ConflictChoice.ASK, null -> { skipped++; continue }
                }
            }
            // The batch index is completed + 1, which counts only successful items; skipped and
            // failed items do not advance it.
            operationLabelState.value = if (n > 1) context.getString(
                if (isCut) R.string.fm_op_moving_batch else R.string.fm_op_copying_batch,
                completed + 1, n, src.name
            ) else context.getString(
                if (isCut) R.string.fm_op_moving_item else R.string.fm_op_copying_item, src.name
            )
            // Reset for every file, so progress restarts from 0 for each item.
            var lastPercent = -1
            val cb = FileOps.ProgressCallback { read, total ->
                myJob?.ensureActive()
                // Reading 512 of 2048 bytes gives 25, shown as 0.25f; a total of 0 counts as 100
                // percent. Progress state is written only when the whole percent changes.
                val percent = if (total > 0) (read * 100 / total).toInt() else 100
                if (percent != lastPercent) {
                    lastPercent = percent
                    operationProgressState.floatValue = percent / 100f
                }
            }
            // copyOrMove returns false on failure; each false adds one to failed.
            val ok = withContext(Dispatchers.IO) { copyOrMove(isCut, src, target, cb, myJob) }
            if (ok) completed++ else failed++
        }
        isOperationRunningState.value = false
        operationDeterminateState.value = false
        // Only reset the job ref if it's still ours.
        if (operationJobState.value === myJob) operationJobState.value = null
        // Cleared after copies as well as moves, so each clipboard is pasted once.
        clipboardFilesState.value = emptyList()
        isCutState.value = false
        // Pasting ends the selection session.
        selectionModeState.value = false
        selectedPathsState.value = emptySet()
        // Reloads currentDirState as it is now, which may differ from dest if the user has
        // navigated during the paste.
        loadDirectory(history, pickMode, prefs, scope, cancellingNavigationState, currentDirState, shownRootState, currentRootState, listingJobState, listState, pickDirMode, filterList, showHiddenState, sortModeState, sortAscState, filesState, dir = currentDirState.value, false)
        // Toast the completed/failed/skipped split.
        val toastMsg = when {
            // Failures take priority over skips, e.g. n = 3, completed = 2, failed = 1 shows the
            // failure message with 2 and 1. A single successful item shows no toast.
            failed > 0 -> context.getString(R.string.fm_paste_failed, completed, failed)
            skipped > 0 -> context.getString(R.string.fm_paste_skipped, completed, skipped)
            n > 1 -> context.resources.getQuantityString(
                if (isCut) R.plurals.fm_paste_moved else R.plurals.fm_paste_copied, completed, completed
            )
            else -> null
        }
        if (toastMsg != null) Toast.makeText(context, toastMsg, Toast.LENGTH_SHORT).show()
    }
    // Stored so that later operations and the navigation effect see the paste as active; the end
    // of the run clears it only if it still holds this job.
    operationJobState.value = opJob
}

/** Copies [src] to [dst], or moves it when [isCut]; the transfer stops once [job] is cancelled. */
private fun copyOrMove(isCut: Boolean, src: File, dst: File, progress: FileOps.ProgressCallback, job: Job?): Boolean {
    // Cancelled once the job is cancelled or has completed; with a null job the transfer never
    // counts as cancelled.
    val cancelled = { job?.isActive == false }
    return if (isCut) FileOps.moveWithProgress(src, dst, progress, cancelled)
    else FileOps.copyWithProgress(src, dst, progress, cancelled)
}

/** True when [dir] is [ancestor] or lies inside it. */
private fun isWithin(dir: File, ancestor: File): Boolean = with(FileOps) { dir.isWithin(ancestor) }

// Directory navigation with back and up handling, unique naming for destinations, deletion run
// as a background job, and the prompt that asks how to resolve a file conflict.

internal fun navigate(
    onExit: (() -> Unit)?,
    navHistory: SnapshotStateList<Pair<File, File>>,
    cancellingNavigation: MutableState<Boolean>,
    startDir: File,
    context: Context,
    storageRoot: File,
    showFavorites: MutableState<Boolean>,
    showSearch: MutableState<Boolean>,
    searchQuery: MutableState<String>,
    currentRoot: MutableState<File>,
    pickMode: Boolean,
    pickPrefs: SharedPreferences,
    scope: CoroutineScope,
    currentDir: MutableState<File>,
    shownRoot: MutableState<File>,
    loadingJob: MutableState<Job?>,
    listState: LazyListState,
    pickDirMode: Boolean,
    lowerExts: List<String>,
    showHidden: MutableState<Boolean>,
    sortBy: MutableState<String>,
    sortDesc: MutableState<Boolean>,
    entries: MutableState<List<File>>,
    navigation: FileManagerNavigation,
) {
    // Navigation is dropped, not deferred, while cancelling is in progress.
    if (isCancellingNavigation(cancellingNavigation)) return
    when (navigation) {
        FileManagerNavigation.BACK -> {
            // Skip stale entries that are no longer directories.
            while (navHistory.isNotEmpty() && !navHistory.last().first.isDirectory) {
                // Entries whose folder was deleted or unmounted are discarded from the top until a
                // folder is found or history is empty.
                navHistory.removeAt(navHistory.lastIndex)
            }
            // A back step across a root hop may end navigation instead.
            val prev = navHistory.lastOrNull()
            if (prev != null && backExitsAtRootHop(currentDirOf(currentDir), currentRootOf(currentRoot), prev)) {
                onExit?.invoke()
                return
            }
            // Read again after the root-hop check, which does not change the history.
            val prevPop = navHistory.lastOrNull()
            if (prevPop != null) {
                // The entry is popped and its drive restored before the load starts.
                navHistory.removeLastOrNull()
                setCurrentRoot(currentRoot, prevPop.second)
                loadDirectory(
                    navHistory, pickMode, pickPrefs, scope, cancellingNavigation, currentDir, shownRoot,
                    currentRoot, loadingJob, listState, pickDirMode, lowerExts, showHidden, sortBy,
                    sortDesc, entries, prevPop.first, resetScroll = false
                )
            } else if (canNavigateUp(currentDirOf(currentDir), currentRootOf(currentRoot))) {
                val parent = currentDirOf(currentDir).parentFile
                // parentFile is null at the filesystem root, and then nothing is loaded.
                if (parent != null) loadDirectory(
                    navHistory, pickMode, pickPrefs, scope, cancellingNavigation, currentDir, shownRoot,
                    currentRoot, loadingJob, listState, pickDirMode, lowerExts, showHidden, sortBy,
                    sortDesc, entries, parent, resetScroll = false
                )
            } else {
                onExit?.invoke()
            }
        }
        // UP differs from BACK: it does not touch history and does not pass resetScroll = false.
        FileManagerNavigation.UP -> {
            if (canNavigateUp(currentDirOf(currentDir), currentRootOf(currentRoot))) {
                val parent = currentDirOf(currentDir).parentFile
                if (parent != null) loadDirectory(
                    navHistory, pickMode, pickPrefs, scope, cancellingNavigation, currentDir, shownRoot,
                    currentRoot, loadingJob, listState, pickDirMode, lowerExts, showHidden, sortBy,
                    sortDesc, entries, parent
                )
            } else {
                onExit?.invoke()
            }
        }
        FileManagerNavigation.EXIT -> onExit?.invoke()
        // Delegates to the top-level returnToStart, which takes the holders instead of the
        // screen's local state.
        FileManagerNavigation.RETURN_TO_START -> returnToStart(
            context, startDir, storageRoot, showFavorites, showSearch, searchQuery, pickMode, pickDirMode,
            lowerExts, pickPrefs, scope, navHistory, currentDir, currentRoot, shownRoot, entries, showHidden,
            sortBy, sortDesc, listState, cancellingNavigation, loadingJob
        )
    }
}

/**
 * Entry point for a navigation request. It does nothing while cancellation is in progress; while
 * isOperationActive reports the operation or listing job as running, it hands the request to
 * setPendingNavigation and returns; otherwise it calls navigate at once.
 */
internal fun requestNavigation(
    cancellingNavigation: MutableState<Boolean>,
    operationRunning: MutableState<Boolean>,
    operationJob: MutableState<Job?>,
    cancelledJob: MutableState<Job?>,
    pendingNavigation: MutableState<FileManagerNavigation?>,
    onExit: (() -> Unit)?,
    navHistory: SnapshotStateList<Pair<File, File>>,
    startDir: File,
    context: Context,
    storageRoot: File,
    showFavorites: MutableState<Boolean>,
    showSearch: MutableState<Boolean>,
    searchQuery: MutableState<String>,
    currentRoot: MutableState<File>,
    pickMode: Boolean,
    pickPrefs: SharedPreferences,
    scope: CoroutineScope,
    currentDir: MutableState<File>,
    shownRoot: MutableState<File>,
    listingJob: MutableState<Job?>,
    listState: LazyListState,
    pickDirMode: Boolean,
    lowerExts: List<String>,
    showHidden: MutableState<Boolean>,
    sortBy: MutableState<String>,
    sortDesc: MutableState<Boolean>,
    entries: MutableState<List<File>>,
    navigation: FileManagerNavigation,
) {
    if (isCancellingNavigation(cancellingNavigation)) return
    if (isOperationActive(operationRunning, operationJob, listingJob)) {
        setPendingNavigation(pendingNavigation, navigation)
        return
    }
    navigate(
        onExit, navHistory, cancellingNavigation, startDir, context, storageRoot, showFavorites,
        showSearch, searchQuery, currentRoot, pickMode, pickPrefs, scope, currentDir, shownRoot,
        listingJob, listState, pickDirMode, lowerExts, showHidden, sortBy, sortDesc, entries, navigation
    )
}

// Generates a collision-free destination: "name (1).ext", "name (2).ext", etc.
private fun uniqueDestination(dir: File, name: String): File {
    // A name that is free is returned as it is.
    val candidate = File(dir, name)
    if (!Files.exists(candidate.toPath(), LinkOption.NOFOLLOW_LINKS)) return candidate
    // dot > 0 keeps a leading dot as part of the base, e.g. ".nomedia" becomes ".nomedia (1)";
    // "archive.tar.gz" becomes "archive.tar (1).gz".
    val dot = name.lastIndexOf('.')
    val base = if (dot > 0) name.substring(0, dot) else name
    val ext = if (dot > 0) name.substring(dot) else ""
    var n = 1
    // Counts up from 1 and takes the first free number, so with "a (1).txt" free and "a (2).txt"
    // taken it returns "a (1).txt".
    while (true) {
        val c = File(dir, "$base ($n)$ext")
        if (!Files.exists(c.toPath(), LinkOption.NOFOLLOW_LINKS)) return c
        n++
    }
}

/**
 * Deletes one file or a whole folder tree in a background job, then reloads the current folder
 * without adding history and shows a toast on failure. It returns at once when isOperationActive
 * reports a running operation. The caller passes the same holder as loadingJob and listingJob.
 */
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
    if (isOperationActive(operationRunning, operationJob, listingJob)) return
    setOperationJob(
        operationJob,
        scope.launch {
            setOperationRunning(operationRunning, true)
            setOperationLabel(operationLabel, context.getString(R.string.fm_op_deleting))
            val job = coroutineContext[Job]
            val ok = withContext(Dispatchers.IO) {
                // Children come before their folder, so each folder is empty when its turn comes.
                // all stops at the first failed delete or once the job is no longer active: with
                // three files and the second failing, the first is gone and the rest remain.
                file.walkBottomUp().all { job?.isActive != false && it.delete() }
            }
            setOperationRunning(operationRunning, false)
            // Clears the shared slot only if no other operation has replaced this job.
            if (operationJobOf(operationJob) === job) setOperationJob(operationJob, null)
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
    // The prompt shows as soon as the asked file is set; the stale choice is cleared in the same
    // step, before any recomposition can show it.
    setConflictFile(conflictFile, dest)
    setConflictChoice(conflictChoice, null)
    // Polls every 50 ms until a choice is set or the asked file is cleared by dismissal. delay is
    // cancellable, so cancelling the paste also ends the wait.
    while (conflictFileOf(conflictFile) != null && conflictChoiceOf(conflictChoice) == null) delay(50)
    // null after a dismissal, which the paste counts as skipped.
    return conflictChoiceOf(conflictChoice)
}

/**
 * Rename [src] to a sibling named [newName] on the IO dispatcher, then reload the
 * current directory. Does nothing while another operation is active; a failure is
 * surfaced through a toast.
 */
private fun performRename(
    context: Context, scope: CoroutineScope,
    operationRunning: MutableState<Boolean>, operationJob: MutableState<Job?>,
    operationLabel: MutableState<String>, listingJob: MutableState<Job?>,
    reload: () -> Unit,
    src: File, newName: String,
) {
    if (isOperationActive(operationRunning, operationJob, listingJob)) return
    // The new name is resolved in the same parent folder as src.
    val dst = File(src.parentFile, newName)
    // An existing target is allowed only when it is src itself, e.g. "Photo.jpg" to "photo.jpg"
    // where both names resolve to the same file; if the check throws, it counts as a clash.
    if (dst.exists() && !runCatching { Files.isSameFile(src.toPath(), dst.toPath()) }.getOrDefault(false)) {
        Toast.makeText(context, context.getString(R.string.fm_already_exists, newName), Toast.LENGTH_SHORT).show()
        return
    }
    setOperationJob(operationJob, scope.launch {
        val job = coroutineContext[Job]
        setOperationRunning(operationRunning, true)
        setOperationLabel(operationLabel, context.getString(R.string.fm_op_renaming))
        // renameTo reports failure by returning false, not by throwing.
        val ok = withContext(Dispatchers.IO) { src.renameTo(dst) }
        setOperationRunning(operationRunning, false)
        if (operationJobOf(operationJob) === job) setOperationJob(operationJob, null)
        // Reload comes before the toast, so the listing reflects whatever the rename managed.
        reload()
        if (!ok) Toast.makeText(context, R.string.fm_rename_failed, Toast.LENGTH_SHORT).show()
    })
}

/**
 * Create a folder named [newName] inside [parent] on the IO dispatcher, then reload
 * the current directory. Does nothing while another operation is active; a failure
 * is surfaced through a toast.
 */
private fun createFolder(
    context: Context, scope: CoroutineScope,
    operationRunning: MutableState<Boolean>, operationJob: MutableState<Job?>,
    operationLabel: MutableState<String>, listingJob: MutableState<Job?>,
    reload: () -> Unit,
    parent: File, newName: String,
) {
    if (isOperationActive(operationRunning, operationJob, listingJob)) return
    val dst = File(parent, newName)
    // The name is checked before the job starts; a clash only shows a toast.
    if (dst.exists()) {
        Toast.makeText(context, context.getString(R.string.fm_already_exists, newName), Toast.LENGTH_SHORT).show()
        return
    }
    setOperationJob(operationJob, scope.launch {
        val job = coroutineContext[Job]
        setOperationRunning(operationRunning, true)
        setOperationLabel(operationLabel, context.getString(R.string.fm_op_creating_folder))
        // mkdir creates one level and returns false if the folder exists or its parent is missing.
        val ok = withContext(Dispatchers.IO) { dst.mkdir() }
        setOperationRunning(operationRunning, false)
        // Clears the shared slot only if this job still holds it.
        if (operationJobOf(operationJob) === job) setOperationJob(operationJob, null)
        reload()
        if (!ok) Toast.makeText(context, R.string.fm_create_folder_failed, Toast.LENGTH_SHORT).show()
    })
}

/**
 * Reads the flag straight from the holder.
 */
private fun getFlag1(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag1(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

/**
 * Reads the counter straight from the holder.
 */
private fun getCount(state: MutableIntState): Int = state.intValue

/** Bumps [state] each time [owner] resumes; the observer is removed on dispose. */
private fun DisposableEffectScope.observeResume(
    owner: LifecycleOwner,
    state: MutableIntState,
): DisposableEffectResult {
    // Reacts to ON_RESUME only; other lifecycle events leave the counter alone.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            // The read and the write happen in the lifecycle callback, one after the other.
            setCount(state, getCount(state) + 1)
        }
    }
    // If the owner is already resumed, adding the observer replays the events up to RESUMED, so
    // the counter is bumped once at registration.
    owner.lifecycle.addObserver(observer)
    // Removing the observer on dispose stops increments once the effect leaves composition.
    return onDispose { owner.lifecycle.removeObserver(observer) }
}

/**
 * Reads the text straight from the holder.
 */
private fun getText(state: MutableState<String>): String = state.value

private fun getFlag2(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag2(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun getFlag3(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag3(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}
