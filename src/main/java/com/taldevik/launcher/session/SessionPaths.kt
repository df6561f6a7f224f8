package com.taldevik.launcher.session

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The per-session log folders under [SessionFiles.logDirectory], named `yyyyMMdd-HHmmss-<label>`.
 * Only the newest [KEEP] folders are kept; folders taken for artifact collection are never pruned.
 */
object SessionPaths {
    private const val KEEP = 10
    private val NAME = Regex("\\d{8}-\\d{6}(-.*)?")

    @Volatile private var current: File? = null
    @Volatile private var lastEnded: File? = null
    private val taken = mutableSetOf<File>()

    /** A file-name-safe label for a session in [mode] running [program]. */
    fun label(mode: String, program: String?): String {
        val base = when (mode) {
            "run" -> program?.substringAfterLast('/')?.substringAfterLast('\\')?.ifBlank { null } ?: "run"
            "lxqt" -> "desktop"
            else -> mode
        }
        return base.replace(Regex("[^A-Za-z0-9._-]"), "_").take(48)
    }

    /** Creates a new session folder and makes it current; the previous one counts as ended. */
    fun begin(context: Context, label: String): File {
        current?.let { lastEnded = it }
        val root = SessionFiles.logDirectory(context).apply { mkdirs() }
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        var folder = File(root, "$stamp-$label")
        var n = 2
        while (folder.exists()) folder = File(root, "$stamp-$label-${n++}")
        folder.mkdirs()
        current = folder
        prune(context)
        return folder
    }

    /** The current session folder, or a new one when no session has begun. */
    fun beginOrCurrent(context: Context): File =
        current ?: begin(context, label(SessionState.mode, SessionState.program))

    fun current(): File? = current

    fun lastEnded(): File? = lastEnded

    /** Marks the current folder ended. */
    fun end() {
        current?.let { lastEnded = it }
        current = null
    }

    /** Holds the current folder until [release], so pruning leaves it alone. */
    fun take(): File? {
        val folder = current ?: lastEnded ?: return null
        synchronized(taken) { taken.add(folder) }
        return folder
    }

    fun release(context: Context, folder: File) {
        synchronized(taken) { taken.remove(folder) }
        prune(context)
    }

    fun isSessionFolder(folder: File): Boolean = folder.isDirectory && NAME.matches(folder.name)

    /** All session folders, newest first. */
    fun sessionFolders(context: Context): List<File> =
        SessionFiles.logDirectory(context).listFiles()
            ?.filter(::isSessionFolder)
            ?.sortedByDescending { it.name }
            .orEmpty()

    /** Whether the running session's folder exists and is kept. */
    fun currentSessionLogsRetained(context: Context): Boolean =
        current?.let { it.isDirectory && sessionFolders(context).contains(it) } == true

    private fun prune(context: Context) {
        val keep = synchronized(taken) { taken.toSet() } + listOfNotNull(current, lastEnded)
        sessionFolders(context).drop(KEEP).filter { it !in keep }.forEach { it.deleteRecursively() }
    }
}
