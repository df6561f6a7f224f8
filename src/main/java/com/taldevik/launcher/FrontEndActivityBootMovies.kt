/*
 * Lets the user import their own boot movie. BootMovieImport copies the picked document into the
 * cache on a background thread and runs BootMovie.import on it. It posts progress and the result
 * back to the main looper, so its Compose state only changes on the main thread. The importing
 * flag blocks a second import while one runs. rememberBootMovieImport keeps one instance and pairs
 * it with a picker that only offers video/webm documents.
 */
package com.taldevik.launcher

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.taldevik.launcher.session.BootMovie
import com.taldevik.launcher.session.SessionPrefs
import java.io.File

/** The import of an own boot movie: the file picked in the system picker goes through [BootMovie.import]. */
internal class BootMovieImport(private val activity: FrontEndActivity, private val onDone: () -> Unit) {
    private val handler = Handler(Looper.getMainLooper())
    var importing by mutableStateOf(false)
        private set
    /**
     * A value of -1 means no percent is known; it is set before an import reports one and again
     * when an import ends.
     */
    var progress by mutableIntStateOf(-1)
        private set

    /** Copies the picked [uri] into the cache and imports it as the boot movie, its progress shown. */
    fun import(uri: Uri?) {
        // A pick made while an import is running is dropped; the flag is set here on the caller's
        // thread and cleared only in the posted result.
        if (uri == null || importing) return
        importing = true
        Thread {
            // The name comes from the display name, then the last path segment, then empty, and is
            // cut after the last slash. For example "clips/intro.webm" gives "intro.webm", while
            // an empty name, "." or ".." gives "movie.webm", so the file stays inside
            // boot-movie-import.
            val name = (runCatching {
                activity.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { if (it.moveToFirst()) it.getString(0) else null }
            }.getOrNull() ?: uri.lastPathSegment ?: "").substringAfterLast('/')
                .takeUnless { it.isEmpty() || it == "." || it == ".." } ?: "movie.webm"
            val temp = File(activity.cacheDir, "boot-movie-import/$name").apply { parentFile!!.mkdirs() }
            // Any exception becomes Failed, including the one thrown by !! when no input stream
            // opens.
            val result = runCatching {
                activity.contentResolver.openInputStream(uri)!!.use { input -> temp.outputStream().use { input.copyTo(it) } }
                BootMovie.import(activity, temp, onProgress = { p -> handler.post { progress = p } })
            }.getOrDefault(BootMovie.Import.Failed)
            // The copy is removed on every outcome, because runCatching does not rethrow.
            temp.delete()
            handler.post {
                importing = false
                progress = -1
                // Each branch except Done gives a message string, and a toast appears only when
                // the value is a String.
                when (result) {
                    is BootMovie.Import.Done -> SessionPrefs.setBootMovieCustomName(activity, result.name)
                    BootMovie.Import.TooLong -> activity.getString(R.string.boot_movie_too_long, BootMovie.MAX_SECONDS)
                    is BootMovie.Import.Unsupported -> activity.getString(R.string.boot_movie_unsupported)
                    BootMovie.Import.Failed -> activity.getString(R.string.boot_movie_import_failed)
                }.let { if (it is String) Toast.makeText(activity, it, Toast.LENGTH_LONG).show() }
                onDone()
            }
        }.start()
    }
}

/** The boot movie import and the action that opens the picker for it. */
@Composable
internal fun FrontEndActivity.rememberBootMovieImport(onDone: () -> Unit): Pair<BootMovieImport, () -> Unit> {
    // Because of remember, the same instance, with its importing and progress state, lives across
    // recompositions.
    val import = remember { BootMovieImport(this, onDone) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { import.import(it) }
    return import to { picker.launch(arrayOf("video/webm")) }
}
