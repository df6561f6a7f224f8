package com.taldevik.launcher.session

import android.content.Context
import android.media.MediaMetadataRetriever
import org.json.JSONObject
import java.io.File

/**
 * The boot movies stored in the app: `files/boot-movies/<name>.webm` with `<name>.json` (title,
 * source, source id) and an optional `<name>.jpg` cover. A movie is chosen by its id `file:<name>`.
 */
object BootMovieLibrary {
    data class Entry(
        val id: String,
        val name: String,
        val title: String,
        val filePath: String,
        /** Where the movie came from: "repo", "import", "steam", "taldevik" or "pointshop"; "" when unknown. */
        val source: String = "",
    )

    fun dir(context: Context): File = File(context.filesDir, "boot-movies").apply { mkdirs() }

    /** The choice id of the movie named [name]. */
    fun idOf(name: String): String = "file:$name"

    private fun meta(context: Context, name: String): JSONObject =
        runCatching { JSONObject(File(dir(context), "$name.json").readText()) }.getOrDefault(JSONObject())

    fun list(context: Context): List<Entry> =
        dir(context).listFiles { f -> f.extension == "webm" }.orEmpty()
            .sortedByDescending { it.lastModified() }
            .map { f ->
                val name = f.nameWithoutExtension
                val meta = meta(context, name)
                Entry(idOf(name), name, meta.optString("title").ifBlank { name }, f.path, meta.optString("source"))
            }

    fun cover(context: Context, entry: Entry): File? =
        File(dir(context), "${entry.name}.jpg").takeIf { it.isFile }

    /** Deletes [entry]; when it was the chosen movie, the choice goes back to none and [onChanged] runs. */
    fun remove(context: Context, entry: Entry, onChanged: () -> Unit) {
        listOf("webm", "json", "jpg").forEach { File(dir(context), "${entry.name}.$it").delete() }
        if (SessionPrefs.bootMovie(context) == entry.id) {
            SessionPrefs.setBootMovie(context, "")
            SessionPrefs.setBootMovieApplyNext(context, true)
            onChanged()
        }
    }

    /** The repository post id the movie named [name] came from; null for other movies. */
    fun repoId(context: Context, name: String): String? =
        meta(context, name).takeIf { it.optString("source") == "repo" }?.optString("sourceId")?.ifBlank { null }

    /** The name of the movie that came from repository post [postId]. */
    fun nameForRepo(context: Context, postId: String): String? =
        list(context).firstOrNull { repoId(context, it.name) == postId }?.name

    fun installedRepoIds(context: Context): Set<String> =
        list(context).mapNotNull { repoId(context, it.name) }.toSet()

    /** The length of the movie at [file] in whole seconds; 0 when it can't be read. */
    fun durationSeconds(file: File?): Int {
        if (file == null || !file.isFile) return 0
        val r = MediaMetadataRetriever()
        return try {
            r.setDataSource(file.path)
            ((r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L) / 1000).toInt()
        } catch (_: Exception) {
            0
        } finally {
            runCatching { r.release() }
        }
    }
}
