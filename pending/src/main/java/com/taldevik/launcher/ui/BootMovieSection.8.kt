package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.taldevik.launcher.R
import com.taldevik.launcher.session.BootMovie
import com.taldevik.launcher.session.SteamDeckRepo
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Repository tab of the boot movie section: state accessors, handlers, and the routine that
// downloads a boot movie into the cache and imports it.

//  ── State helpers ──
private fun readSort(state: MutableState<SteamDeckRepo.Sort>): SteamDeckRepo.Sort = state.value

private fun readText(state: MutableState<String>): String = state.value
private fun readLabel(state: MutableState<String>): String = state.value
private fun readCount(state: MutableIntState): Int = state.intValue
private fun readSecondCount(state: MutableIntState): Int = state.intValue

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSecondFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeSecondFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPost(state: MutableState<SteamDeckRepo.Post?>): SteamDeckRepo.Post? = state.value
private fun readSelection(state: MutableState<Set<String>>): Set<String> = state.value

// ── Handlers ──
private fun onUsePost(
    scope: CoroutineScope,
    actions: ModeSettingsActions,
    context: Context,
    post: SteamDeckRepo.Post,
) {
    scope.launch {
        // Download and import block, so they run on the IO dispatcher rather than the caller's
        // thread.
        withContext(Dispatchers.IO) { install(context, post) { } }
    }
}

private fun onSortChosen(
    sort: SteamDeckRepo.Sort,
    sort_: MutableState<SteamDeckRepo.Sort>,
    tabIndex: MutableIntState,
) {
    setSort(sort_, sort)
    // Choosing a sort also selects tab index 1.
    setTabIndex(tabIndex, 1)
}

private fun onPostChosen(post: SteamDeckRepo.Post, detail: MutableState<SteamDeckRepo.Post?>) {
    setPost(detail, post)
}

/** Downloads [post] and imports it as a boot movie; returns an error message, or null on success. */
private fun install(app: Context, post: SteamDeckRepo.Post, onProgress: (Int) -> Unit): String? {
    val scratch = File(app.cacheDir, "boot-movie-download").apply { mkdirs() }
    // Delete scratch files older than an hour.
    scratch.listFiles()?.forEach { f ->
        if (System.currentTimeMillis() - f.lastModified() > 60 * 60 * 1000L) f.delete()
    }
    // A unique temp name per call keeps concurrent installs from overwriting each other; files
    // left behind when the process dies before the finally are removed by the hourly sweep above.
    val temp = File.createTempFile("movie-", ".webm", scratch)
    try {
        if (!SteamDeckRepo.download(post, temp, onProgress)) {
            return app.getString(R.string.boot_movie_repo_download_failed)
        }
        // An empty thumbnail reference skips the fetch and imports with a null thumbnail.
        val thumbBytes = post.thumbnail.takeIf { it.isNotEmpty() }?.let { SteamDeckRepo.bytes(it) }
        // Imported with activate = false, so the current boot movie is not replaced; each outcome
        // maps to a message, with null meaning success.
        return when (
            BootMovie.import(
                app, temp,
                onProgress = onProgress,
                title = post.title,
                source = "repo",
                sourceId = post.id,
                thumbnail = thumbBytes,
                activate = false,
            )
        ) {
            is BootMovie.Import.Done -> null
            BootMovie.Import.TooLong -> app.getString(R.string.boot_movie_too_long, 60)
            is BootMovie.Import.Unsupported -> app.getString(R.string.boot_movie_unsupported)
            BootMovie.Import.Failed -> app.getString(R.string.boot_movie_import_failed)
        }
    } finally {
        // Runs on every exit, whether success, an error message or an exception, so the downloaded
        // copy never outlives this call in the scratch directory.
        temp.delete()
    }
}
