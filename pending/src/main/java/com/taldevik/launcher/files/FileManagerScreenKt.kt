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
    // Nothing happens with an empty clipboard or while another operation or navigation is active.
    if (files.isEmpty() || isOperationActive(isOperationRunningState, operationJobState, navigationJobState)) return

    // These are captured before launch, so navigating or re-cutting during the run does not change
    // this paste.
    val dest = currentDirState.value
    val isCut = isCutState.value

    val opJob = scope.launch {
        operationProgressState.floatValue = 0f
        operationDeterminateState.value = true
        operationLabelState.value = context.getString(
            if (isCut) R.string.fm_op_moving else R.string.fm_op_copying
        )
        isOperationRunningState.value = true
        val myJob = coroutineContext[kotlinx.coroutines.Job]
        var completed = 0
        var failed = 0
        var skipped = 0
        val n = files.size
        var stickyChoice: ConflictChoice? = null
        for (src in files) {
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
            // NOFOLLOW_LINKS makes a dangling symlink at the target count as a conflict, where
            // File.exists would follow it and report false.
            if (java.nio.file.Files.exists(target.toPath(), java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
                // A remembered choice is reused only when apply-to-all was ticked. A dismissed
                // dialog returns null and skips just this item.
                val choice = stickyChoice ?: askConflict(pendingConflictState, conflictChoiceState, src).also {
                    if (it != null && conflictApplyToAllState.value) stickyChoice = it
                }
                when (choice) {
                    ConflictChoice.OVERWRITE, ConflictChoice.MERGE -> Unit
                    ConflictChoice.KEEP_BOTH -> target = uniqueDestination(dest, src.name)
                    ConflictChoice.SKIP, null -> { skipped++; continue }
                }
            }
            // The counter shows completed + 1, so skipped and failed items do not advance it.
            operationLabelState.value = if (n > 1) context.getString(
                if (isCut) R.string.fm_op_moving_batch else R.string.fm_op_copying_batch,
                completed + 1, n, src.name
            ) else context.getString(
                if (isCut) R.string.fm_op_moving_item else R.string.fm_op_copying_item, src.name
            )
            var lastPercent = -1
            val cb = FileOps.ProgressCallback { read, total ->
                myJob?.ensureActive()
                // An empty source has total 0; it reports 100% rather than dividing by zero. With
                // 512 of 2048 bytes read, it reports 25, or 0.25f.
                val percent = if (total > 0) (read * 100 / total).toInt() else 100
                // The state is written only when the whole percent changes, not on every chunk.
                if (percent != lastPercent) {
                    lastPercent = percent
                    operationProgressState.floatValue = percent / 100f
                }
            }
            val ok = withContext(Dispatchers.IO) { copyOrMove(isCut, src, target, cb, myJob) }
            if (ok) completed++ else failed++
        }
        isOperationRunningState.value = false
        operationDeterminateState.value = false
        // Only reset the job ref if it's still ours.
        if (operationJobState.value === myJob) operationJobState.value = null
        // The clipboard is cleared even when some items failed or were skipped.
        clipboardFilesState.value = emptyList()
        isCutState.value = false
        // Pasting ends the selection session.
        selectionModeState.value = false
        selectedPathsState.value = emptySet()
        // This reloads whatever directory is current now, which may no longer be dest.
        loadDirectory(history, pickMode, prefs, scope, cancellingNavigationState, currentDirState, shownRootState, currentRootState, listingJobState, listState, pickDirMode, filterList, showHiddenState, sortModeState, sortAscState, filesState, dir = currentDirState.value, false)
        // Toast the completed/failed/skipped split.
        val toastMsg = when {
            failed > 0 -> context.getString(R.string.fm_paste_failed, completed, failed)
            skipped > 0 -> context.getString(R.string.fm_paste_skipped, completed, skipped)
            n > 1 -> context.resources.getQuantityString(
                if (isCut) R.plurals.fm_paste_moved else R.plurals.fm_paste_copied, completed, completed
            )
            else -> null
        }
        if (toastMsg != null) Toast.makeText(context, toastMsg, Toast.LENGTH_SHORT).show()
    }
    operationJobState.value = opJob
}
