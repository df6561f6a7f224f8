/*
 * Click handler for a list entry that branches on what the entry is. A directory is passed to
 * loadDirectory with all navigation, listing and sorting state. In pick mode a file reaches onPick
 * only if its extension matches, and otherwise a file goes to the editor.
 */
package com.taldevik.launcher.files

import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import java.io.File
import kotlin.Pair

class OpenEntryClick(
    private val file: File,
    private val pickMode: Boolean,
    private val pickPrefs: SharedPreferences,
    private val onPick: ((File) -> Unit)?,
    private val history: SnapshotStateList<Pair<File, File>>,
    private val scope: CoroutineScope,
    private val cancellingNavigation: MutableState<Boolean>,
    private val currentDir: MutableState<File>,
    private val shownRoot: MutableState<File>,
    private val currentRoot: MutableState<File>,
    private val listingJob: MutableState<Job?>,
    private val listState: LazyListState,
    private val pickDirMode: Boolean,
    private val lowerExts: List<String>,
    private val showHidden: MutableState<Boolean>,
    private val sortBy: MutableState<String>,
    private val sortDesc: MutableState<Boolean>,
    private val entries: MutableState<List<File>>,
    private val editingTarget: MutableState<File?>
) : Function0<Unit> {
  override fun invoke() {
    // Directories are checked first, so in pick mode tapping a folder still navigates into it
    // rather than picking it.
    if (file.isDirectory) {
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
        file
      )
    } else if (pickMode) {
      if (matchesPickExt(lowerExts, file)) {
        // The current directory is stored under lastFilePickerDir before onPick runs, and apply
        // writes it asynchronously.
        pickPrefs.edit().putString("lastFilePickerDir", currentDir.value.absolutePath).apply()
        // With a null onPick the directory is still saved, but no file is delivered.
        onPick?.invoke(file)
      }
      // other file types are ignored
    } else {
      editingTarget.value = file // open the file in the editor
    }
  }
}
