package com.taldevik.launcher.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.taldevik.launcher.R
import com.taldevik.launcher.session.BootMovie
import com.taldevik.launcher.session.BootMovieLibrary
import com.taldevik.launcher.session.SteamDeckRepo
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun installPost(app: Context, progress: SnapshotStateMap<String, Int>, post: SteamDeckRepo.Post, a: ModeSettingsActions) {
    // Cancellation is rethrown so a cancelled install shows no failure toast and does not report a
    // change; finally clears the progress entry on every path.
    val message = try {
        withContext(Dispatchers.IO) { installOutcome(app, post, progress) }
    } catch (ce: CancellationException) { throw ce }
    catch (e: Exception) { app.getString(R.string.boot_movie_repo_download_failed) }
    finally { progress.remove(post.id) }
    // A null outcome means the install succeeded, so the installed message is shown.
    Toast.makeText(app, message ?: app.getString(R.string.boot_movie_repo_installed, post.title), Toast.LENGTH_LONG).show()
    a.onBootMovieChanged()
}

private fun repoPageResult(sort: MutableState<SteamDeckRepo.Sort>, device: MutableState<String>, query: MutableState<String>, page: MutableIntState) = SteamDeckRepo.fetch(sort.value, device.value, query.value, page.intValue)

private fun lastRepoPage(sort: MutableState<SteamDeckRepo.Sort>, device: MutableState<String>, query: MutableState<String>) = SteamDeckRepo.lastPage(sort.value, device.value, query.value)

private suspend fun usePost(a: ModeSettingsActions, app: Context, post: SteamDeckRepo.Post) {
    // When the post has no local name, the current boot movie is left unchanged.
    withContext(Dispatchers.IO) { post.repoName(app) }?.let { a.onBootMovie(BootMovieLibrary.idOf(it)) }
}

private fun movieSnapshot(app: Context): MovieSnapshot {
    // Syncs first so the listed movies and the choice reflect the synced state.
    BootMovie.syncFromSteam(app)
    return MovieSnapshot(BootMovieLibrary.list(app), BootMovie.choice(app))
}

private fun soundDuration(app: Context): Int = BootMovieLibrary.durationSeconds(BootMovie.currentFile(app))

private fun SteamDeckRepo.Post.repoName(app: Context) = BootMovieLibrary.nameForRepo(app, id)
