/*
 * Runs a batch delete while keeping the shared operation state in step. It sets the running flag,
 * shows a per-file progress label and counts the files whose FileOps.delete call returns false. A
 * finally block then clears the flag, removes its own job from operationJob and reloads the
 * listing through loadDirectory, which receives most of the state parameters unchanged. The
 * failure toast appears only when the loop finishes without throwing.
 */
package com.taldevik.launcher.files

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.taldevik.launcher.R
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

// Deletes the files one by one on the IO dispatcher, then reloads the current directory.
internal suspend fun CoroutineScope.deleteVictims(
    victims: List<File>, context: Context,
    isOperationRunning: MutableState<Boolean>,
    operationLabel: MutableState<String>,
    operationJob: MutableState<Job?>,
    currentDir: MutableState<File>,
    history: SnapshotStateList<Pair<File, File>>,
    pickMode: Boolean, pickPrefs: SharedPreferences,
    scope: CoroutineScope, cancellingNavigation: MutableState<Boolean>,
    shownRoot: MutableState<File>,
    currentRoot: MutableState<File>, listingJob: MutableState<Job?>,
    listState: LazyListState, pickDirMode: Boolean, lowerExts: List<String>,
    showHidden: MutableState<Boolean>,
    sortBy: MutableState<String>, sortDesc: MutableState<Boolean>,
    entries: MutableState<List<File>>,
) {
    isOperationRunning.value = true
    // This coroutine's own Job is read once so the IO-side callback can poll it for cancellation
    // and the finally block can match it against operationJob; it is null if the context has no
    // Job.
    val operationActive = this.coroutineContext[Job]
    // count tallies the elements whose lambda returns true, and the lambda negates the delete
    // result, so with 3 victims where only the second fails, failures is 1.
    val failures = try { victims.withIndex().count { (index, target) ->
        operationLabel.value = context.getString(
            R.string.fm_op_deleting_batch, index + 1, victims.size, target.name)
        withContext(Dispatchers.IO) {
            FileOps.delete(target) {
                // Becomes true once this job is cancelled; a null Job always yields false.
                operationActive?.let { !it.isActive } == true
            }
        }.not()
    }
    } finally {
    // This also runs on cancellation or an exception, so the listing is refreshed even after a
    // partial delete.
    isOperationRunning.value = false
    // The slot is cleared only if it still holds this job, so a newer operation stored there is
    // kept.
    if (operationJob.value == operationActive) operationJob.value = null
    val dir = currentDir.value
    loadDirectory(
        history, pickMode, pickPrefs, scope, cancellingNavigation,
        currentDir, shownRoot, currentRoot, listingJob, listState,
        pickDirMode, lowerExts, showHidden, sortBy, sortDesc, entries, dir, false,
    )
    }
    // Skipped when the try throws, for example on cancellation, because the exception leaves the
    // function after the finally block.
    if (failures > 0) Toast.makeText(context,
        context.resources.getQuantityString(
            R.plurals.fm_delete_some_failed, failures, failures),
        Toast.LENGTH_SHORT).show()
}
