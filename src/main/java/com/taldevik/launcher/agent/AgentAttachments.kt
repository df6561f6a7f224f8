package com.taldevik.launcher.agent

import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.taldevik.launcher.runtime.LinuxRuntime
import java.io.File
import java.io.FileOutputStream

/**
 * Files a user attaches to the agent. The agent runs in the Linux guest and
 * reads the filesystem, so content:// uris are opaque to it: each file is
 * copied into the guest rootfs under [GUEST_DIR]/<chatId>/ and referenced by
 * its guest path in the prompt.
 */
object AgentAttachments {
    /** The attachments root as the GUEST sees it. */
    private const val GUEST_DIR = "/root/.cache/taldevik/attachments"

    /** Where an unsaved chat's files wait for it to get an id (see [adopt]). */
    private const val NEW = "new"

    private val IMAGE = setOf("png", "jpg", "jpeg", "webp", "gif", "bmp")

    val pending: SnapshotStateList<String> = mutableStateListOf()

    /** The live game screen's frame grabber, or null when none is set. */
    var gameFrame by mutableStateOf<((onBitmap: (Bitmap) -> Unit) -> Unit)?>(null)

    /** True while a file picker launched through [pick] is open. */
    @Volatile
    var picking = false

    /** [launch] a picker for a file to attach, marking [picking] while it is open. */
    fun pick(launch: () -> Unit) {
        picking = true
        // A picker that fails to open never comes back, so clear the flag here.
        runCatching(launch).onFailure { picking = false }
    }

    fun hostDir(context: Context): File =
        File(LinuxRuntime.rootDir(context.applicationContext), GUEST_DIR.removePrefix("/"))

    /** Where a guest-visible [guestPath] lands on the Android side. */
    fun host(context: Context, guestPath: String): File =
        File(LinuxRuntime.rootDir(context.applicationContext), guestPath.removePrefix("/"))

    /** True when [path] has an image file extension. */
    fun isImage(path: String): Boolean =
        path.substringAfterLast('.', "").lowercase() in IMAGE

    /**
     * Copies [uris] into the chat's folder, returning one guest path per file
     * that could be copied, in order. Names are made safe and made unique
     * ("a.png", "a-1.png"). Failures are skipped, not thrown.
     */
    fun copy(context: Context, chat: String?, uris: List<Uri>): List<String> {
        val id = chat ?: NEW
        val app = context.applicationContext
        val dir = File(hostDir(app), id).apply { mkdirs() }
        return uris.mapNotNull { uri ->
            // The created file, or null if naming it failed.
            var dest: File? = null
            runCatching {
                val name = displayName(app, uri)
                    .replace(Regex("[^A-Za-z0-9._-]"), "_")
                    .ifEmpty { "file" }
                var out = File(dir, name)
                var n = 1
                while (!out.createNewFile()) {
                    out = File(dir, "${name.substringBeforeLast('.')}-$n.${name.substringAfterLast('.', "")}".trimEnd('.'))
                    n++
                }
                dest = out
                app.contentResolver.openInputStream(uri)!!.use { input ->
                    out.outputStream().use { input.copyTo(it) }
                }
                "$GUEST_DIR/$id/${out.name}"
            }.onFailure {
                // Don't leave a partly copied file behind.
                dest?.delete()
            }.getOrNull()
        }
    }

    /**
     * Moves a new chat's files into the folder of its real id, returning the
     * updated guest paths. Paths outside the "new" folder, and files that could
     * not be moved, keep their path.
     */
    fun adopt(context: Context, chat: String, files: List<String>): List<String> = files.map { path ->
        if (!path.startsWith("$GUEST_DIR/$NEW/")) return@map path
        val dir = File(hostDir(context), chat).apply { mkdirs() }
        val moved = File(dir, path.substringAfterLast('/'))
        if (host(context, path).renameTo(moved)) "$GUEST_DIR/$chat/${moved.name}" else path
    }

    /**
     * Writes a game frame as a JPEG attachment, returning its guest path, or
     * null if the write fails.
     */
    fun saveFrame(context: Context, chat: String?, frame: Bitmap): String? = runCatching {
        val id = chat ?: NEW
        val dir = File(hostDir(context), id).apply { mkdirs() }
        val out = File(dir, "game-${System.currentTimeMillis()}.jpg")
        val written = FileOutputStream(out).use { frame.compress(Bitmap.CompressFormat.JPEG, 88, it) }
        if (!written) {
            out.delete()
            null
        } else {
            "$GUEST_DIR/$id/${out.name}"
        }
    }.getOrNull()

    /** Removes [files]' host copies. */
    fun discard(context: Context, files: List<String>) = files.forEach { host(context, it).delete() }

    /** [text] with [files]' guest paths appended, so the agent knows they exist. */
    fun prompt(text: String, files: List<String>): String =
        if (files.isEmpty()) text
        else ("$text\n\nAttached files (read them with your tools):\n" +
            files.joinToString("\n") { "- $it" }).trim()

    private fun displayName(context: Context, uri: Uri): String {
        val cursor: Cursor? = context.contentResolver
            .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        cursor?.use { if (it.moveToFirst()) it.getString(0)?.let { name -> return name } }
        return uri.lastPathSegment?.substringAfterLast('/') ?: "file"
    }
}
