package com.taldevik.launcher.session

import android.content.Context
import java.io.File

/** A text report of the boot movie setup, for the user to attach to a bug report. */
object BootMovieReport {
    /** Writes the report to the app's external files folder; null when it can't be written. */
    fun write(context: Context): File? = runCatching {
        val text = buildString {
            appendLine("choice: ${BootMovie.choice(context).ifEmpty { "none" }}")
            appendLine("current file: ${BootMovie.currentFile(context)?.path ?: "none"}")
            appendLine("sound: ${SessionPrefs.bootMovieSound(context)} volume: ${SessionPrefs.bootMovieVolume(context)}")
            appendLine("seconds: ${SessionPrefs.bootMovieSeconds(context)} skip: ${SessionPrefs.skipBootMovie(context)}")
            appendLine("shuffle: ${SessionPrefs.bootMovieShuffle(context)} apply next: ${SessionPrefs.bootMovieApplyNext(context)}")
            appendLine("steam seen: ${SessionPrefs.bootMovieSteamSeen(context) ?: "none"}")
            appendLine("library:")
            BootMovieLibrary.list(context).forEach { e ->
                val f = File(e.filePath)
                appendLine("  ${e.id} \"${e.title}\" ${f.length()} bytes ${BootMovieLibrary.durationSeconds(f)} s")
            }
            val steamMovies = File(SessionPrefs.activeSteamRoot(context), "config/uioverrides/movies")
            appendLine("steam overrides (${steamMovies.path}):")
            steamMovies.listFiles().orEmpty().forEach { appendLine("  ${it.name} ${it.length()} bytes") }
        }
        val dir = context.getExternalFilesDir(null) ?: context.filesDir
        File(dir, "boot-movie-report.txt").apply { writeText(text) }
    }.getOrNull()
}
