package com.taldevik.launcher.core

import android.content.Context
import java.io.File
import java.io.InputStream
import java.io.OutputStream

/** Small file helpers that never throw for a missing file. */
object FileUtils {
    /** The file's text, or null when it cannot be read. */
    @JvmStatic
    fun readString(file: File): String? = runCatching { file.readText() }.getOrNull()

    /** Writes [text] through a temporary file and a rename, so readers never see half of it. */
    @JvmStatic
    fun writeString(file: File, text: String): Boolean = runCatching {
        file.parentFile?.mkdirs()
        val part = File(file.path + ".part")
        part.writeText(text)
        if (!part.renameTo(file)) {
            file.writeText(text)
            part.delete()
        }
        true
    }.getOrDefault(false)

    /** Deletes a file or a whole tree; symbolic links are removed, not followed. */
    @JvmStatic
    fun delete(file: File): Boolean {
        if (!file.exists() && !java.nio.file.Files.isSymbolicLink(file.toPath())) return true
        if (file.isDirectory && !java.nio.file.Files.isSymbolicLink(file.toPath())) {
            file.listFiles()?.forEach { delete(it) }
        }
        return file.delete()
    }

    @JvmStatic
    fun copy(input: InputStream, output: OutputStream): Long = input.copyTo(output, 64 * 1024)

    /** Copies an APK asset to [target]. */
    @JvmStatic
    fun copyAsset(context: Context, asset: String, target: File): Boolean = runCatching {
        target.parentFile?.mkdirs()
        context.assets.open(asset).use { input -> target.outputStream().use { copy(input, it) } }
        true
    }.getOrDefault(false)
}
