/*
 * Click action for an entry that either descends into it or completes a pick. A directory hands
 * this action's shared navigation, listing, sort and history state to loadDirectory, with the
 * clicked directory as target. A plain file counts only in pick mode and only when matchesPickExt
 * accepts it against lowerExts. Any other file click does nothing.
 */
package com.taldevik.launcher.files

import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Opens a directory; in pick mode, a matching file is handed to onPick and its folder remembered.
internal class OpenOrPickAction(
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
) : () -> Unit {
    override fun invoke() {
        // The directory branch runs whether or not pick mode is on, so browsing works while
        // picking.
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
        } else if (pickMode && matchesPickExt(lowerExts, file)) {
            // Stores the folder currently shown, read from currentDir rather than the file's
            // parent, under "lastFilePickerDir"; apply writes the preference without blocking the
            // click.
            pickPrefs.edit().putString("lastFilePickerDir", readCurrentDir(currentDir).absolutePath)
                .apply()
            // With a null onPick the folder is still remembered but nothing else happens.
            onPick?.invoke(file)
        }
    }
}
