/*
 * Opens a tapped entry. A directory goes to loadDirectory along with all the browser's history,
 * listing, scroll and sort state. A plain file is acted on only in pick mode, and only when
 * matchesPickExt accepts its extension. A picked file first has the current directory saved under
 * lastFilePickerDir in pickPrefs and is then passed to onPick.
 */
package com.taldevik.launcher.files

import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import java.io.File

private class OpenEntryAction(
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
        // Directories open whether or not pick mode is on, while file taps outside pick mode do
        // nothing.
        if (file.isDirectory) {
            loadDirectory(
                history, pickMode, pickPrefs, scope, cancellingNavigation, currentDir, shownRoot,
                currentRoot, listingJob, listState, pickDirMode, lowerExts, showHidden, sortBy,
                sortDesc, entries,
                file,
            )
        } else if (pickMode && matchesPickExt(lowerExts, file)) {
            // The stored path comes from getCurrentDir rather than the file's parent, and apply()
            // writes it asynchronously.
            pickPrefs.edit().putString("lastFilePickerDir", getCurrentDir(currentDir).absolutePath).apply()
            onPick?.invoke(file)
        }
    }

}
