package com.taldevik.launcher.session

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import com.taldevik.launcher.R
import java.io.File
import java.util.concurrent.Executors

/**
 * Zips a session's log folder for sharing, off the main thread, and builds the share intents. The
 * archives land in the `share/` cache folder the log FileProvider serves.
 */
object SessionLogShare {
    /** What a log folder holds, for the log viewer's header. */
    class Details(val files: Int, val bytes: Long, val newest: Long)

    /** Progress (0..1) of the share being prepared; null while none runs. */
    var progress by mutableStateOf<Float?>(null)
        private set

    private val main = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "session-log-share") }

    /** Where archives are written; emptied before each share. */
    fun shareDir(context: Context): File = File(context.cacheDir, "share/session-logs")

    /** The folder's file count, total size and newest change; run off the main thread. */
    fun details(folder: File): Details {
        val files = folder.walkTopDown().filter { it.isFile }.toList()
        return Details(files.size, files.sumOf { it.length() }, files.maxOfOrNull { it.lastModified() } ?: 0L)
    }

    /** Zips the folder [folder] gives into one archive; [done] gets it on the main thread, or null. */
    fun prepare(context: Context, folder: () -> File?, done: (File?) -> Unit) {
        if (progress != null) return
        val app = context.applicationContext
        progress = 0f
        worker.execute {
            val archive = runCatching {
                folder()?.let { dir ->
                    EnhancedSessionLogShare.createLegacy(app, dir, onProgress = { p -> main.post { if (progress != null) progress = p } })
                }
            }.getOrNull()
            main.post {
                progress = null
                done(archive)
            }
        }
    }

    /** Zips an enhanced-diagnostics folder into its per-category archives; [done] gets them on the main thread. */
    fun prepareEnhanced(context: Context, folder: () -> File?, done: (List<File>) -> Unit) {
        if (progress != null) return
        val app = context.applicationContext
        progress = 0f
        worker.execute {
            val archives = runCatching {
                folder()?.let { dir ->
                    EnhancedSessionLogShare.create(app, dir, onProgress = { p -> main.post { if (progress != null) progress = p } })
                }
            }.getOrNull().orEmpty()
            main.post {
                progress = null
                done(archives)
            }
        }
    }

    private fun uri(context: Context, file: File): Uri =
        FileProvider.getUriForFile(context, "${context.packageName}.logs", file)

    /** A chooser sharing one archive. */
    fun shareIntent(context: Context, archive: File): Intent {
        val uri = uri(context, archive)
        val send = Intent(Intent.ACTION_SEND).setType("application/zip")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        send.clipData = ClipData.newRawUri(archive.name, uri)
        return Intent.createChooser(send, context.getString(R.string.logshare_chooser))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    /** A chooser sharing several archives at once. */
    fun shareEnhancedIntent(context: Context, archives: List<File>): Intent {
        val uris = ArrayList(archives.map { uri(context, it) })
        val send = Intent(Intent.ACTION_SEND_MULTIPLE).setType("application/zip")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (uris.isNotEmpty()) {
            val clip = ClipData.newRawUri(archives.first().name, uris.first())
            uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) }
            send.clipData = clip
        }
        return Intent.createChooser(send, context.getString(R.string.logshare_chooser))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
}
