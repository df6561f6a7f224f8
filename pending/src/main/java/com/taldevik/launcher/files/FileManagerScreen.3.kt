package com.taldevik.launcher.files

import android.widget.Toast
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.taldevik.launcher.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Rename [src] to a sibling named [newName] on the IO dispatcher, then reload the
 * current directory. Does nothing while another operation is active; a failure is
 * surfaced through a toast.
 */
private fun performRename(src: File, newName: String) {
    if (isOperationActive()) return
    val dst = File(src.parentFile, newName)
    // The clash is reported up front, so no job starts and renameTo is never asked to replace an
    // existing entry.
    if (dst.exists()) {
        Toast.makeText(context, context.getString(R.string.fm_already_exists, newName), Toast.LENGTH_SHORT).show()
        return
    }
    operationJob = scope.launch {
        // Captured so the end of this coroutine can tell whether operationJob was replaced while
        // it ran.
        val job = coroutineContext[Job]
        operationRunning = true
        operationLabel = context.getString(R.string.fm_op_renaming)
        val ok = withContext(Dispatchers.IO) { src.renameTo(dst) }
        operationRunning = false
        // Clear the shared handle only if it still points at this job, so a newer operation
        // started meanwhile keeps its handle.
        if (operationJob === job) operationJob = null
        // Reload runs whether or not the rename succeeded, so the listing reflects what is
        // actually on disk.
        loadDirectory(currentDir, navigate = false)
        if (!ok) Toast.makeText(context, R.string.fm_rename_failed, Toast.LENGTH_SHORT).show()
    }
}

/**
 * Create a folder named [newName] inside [parent] on the IO dispatcher, then reload
 * the current directory. Does nothing while another operation is active; a failure
 * is surfaced through a toast.
 */
private fun createFolder(parent: File, newName: String) {
    if (isOperationActive()) return
    val dst = File(parent, newName)
    if (dst.exists()) {
        Toast.makeText(context, context.getString(R.string.fm_already_exists, newName), Toast.LENGTH_SHORT).show()
        return
    }
    operationJob = scope.launch {
        val job = coroutineContext[Job]
        operationRunning = true
        operationLabel = context.getString(R.string.fm_op_creating_folder)
        // mkdir creates only the last segment; it returns false if the parent is missing or the
        // entry appeared after the exists check.
        val ok = withContext(Dispatchers.IO) { dst.mkdir() }
        operationRunning = false
        if (operationJob === job) operationJob = null
        loadDirectory(currentDir, navigate = false)
        if (!ok) Toast.makeText(context, R.string.fm_create_folder_failed, Toast.LENGTH_SHORT).show()
    }
}

private fun getFlag1(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag1(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun getCount(state: MutableIntState): Int = state.intValue

/** Bumps [state] each time [owner] resumes; the observer is removed on dispose. */
private fun DisposableEffectScope.observeResume(
    owner: LifecycleOwner,
    state: MutableIntState,
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            // Any ON_RESUME, including the first, changes the count, so readers keyed on it rerun
            // after each return to the foreground.
            setCount(state, getCount(state) + 1)
        }
    }
    owner.lifecycle.addObserver(observer)
    return onDispose { owner.lifecycle.removeObserver(observer) }
}

private fun getText(state: MutableState<String>): String = state.value

private fun getFlag2(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag2(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun getFlag3(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag3(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}
