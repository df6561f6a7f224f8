package com.taldevik.launcher.session

import android.content.Context
import android.media.MediaMetadataRetriever
import org.json.JSONObject
import java.io.File

/**
 * The boot movie choice, and bringing movies into [BootMovieLibrary]: imported files, repository
 * downloads and the movie picked in Steam's own settings.
 */
object BootMovie {
    /** Longest movie accepted, in seconds. */
    const val MAX_SECONDS = 60

    sealed class Import {
        class Done(val name: String) : Import()
        object TooLong : Import()
        class Unsupported(val mime: String?) : Import()
        object Failed : Import()
    }

    /** The chosen movie's id (`file:<name>`), or "" for none. */
    fun choice(context: Context): String = SessionPrefs.bootMovie(context)

    /** The chosen movie's file, or null when none is chosen or it is gone. */
    fun currentFile(context: Context): File? {
        val id = choice(context)
        if (id.isEmpty()) return null
        return BootMovieLibrary.list(context).firstOrNull { it.id == id }?.let { File(it.filePath) }?.takeIf { it.isFile }
    }

    /**
     * Copies the WebM movie [file] into the library with its [title], origin and [thumbnail]
     * (JPEG bytes); [activate] makes it the boot movie. [onProgress] gets the copy's percent.
     */
    fun import(
        context: Context,
        file: File,
        onProgress: ((Int) -> Unit)? = null,
        title: String? = null,
        source: String = "import",
        sourceId: String? = null,
        thumbnail: ByteArray? = null,
        activate: Boolean = true,
    ): Import {
        val retriever = MediaMetadataRetriever()
        val (mime, seconds) = try {
            retriever.setDataSource(file.path)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE) to
                ((retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L) / 1000)
        } catch (_: Exception) {
            return Import.Unsupported(null)
        } finally {
            runCatching { retriever.release() }
        }
        if (mime != null && mime != "video/webm") return Import.Unsupported(mime)
        if (seconds > MAX_SECONDS) return Import.TooLong
        return try {
            val dir = BootMovieLibrary.dir(context)
            val base = (title ?: file.nameWithoutExtension).replace(Regex("[^A-Za-z0-9._-]+"), "_").trim('_').ifEmpty { "movie" }
            var name = base
            var n = 2
            while (File(dir, "$name.webm").exists()) name = "$base-${n++}"
            val target = File(dir, "$name.webm")
            val tmp = File(dir, "$name.webm.tmp")
            val total = file.length().coerceAtLeast(1)
            file.inputStream().use { input ->
                tmp.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var copied = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        copied += read
                        onProgress?.invoke((copied * 100 / total).toInt())
                    }
                }
            }
            if (!tmp.renameTo(target)) {
                tmp.delete()
                return Import.Failed
            }
            val meta = JSONObject().put("title", title ?: file.nameWithoutExtension).put("source", source)
            sourceId?.let { meta.put("sourceId", it) }
            File(dir, "$name.json").writeText(meta.toString())
            thumbnail?.let { File(dir, "$name.jpg").writeBytes(it) }
            if (activate) {
                SessionPrefs.setBootMovie(context, BootMovieLibrary.idOf(name))
                SessionPrefs.setBootMovieApplyNext(context, true)
            }
            Import.Done(name)
        } catch (_: Exception) {
            Import.Failed
        }
    }

    /**
     * Imports the movies in Steam's own override folder (`config/uioverrides/movies`) that the
     * library doesn't hold yet, so a movie picked inside Steam shows up here too.
     */
    fun syncFromSteam(context: Context) {
        val movies = File(SessionPrefs.activeSteamRoot(context), "config/uioverrides/movies")
        val files = movies.listFiles { f -> f.extension == "webm" }.orEmpty()
        if (files.isEmpty()) return
        val known = BootMovieLibrary.list(context).map {
            runCatching { JSONObject(File(BootMovieLibrary.dir(context), "${it.name}.json").readText()) }
                .getOrNull()?.takeIf { m -> m.optString("source") == "steam" }?.optString("sourceId")
        }.toSet()
        files.filter { it.name !in known }.forEach { f ->
            import(context, f, title = f.nameWithoutExtension, source = "steam", sourceId = f.name, activate = false)
        }
    }
}
