package com.taldevik.launcher.core

import android.system.Os
import android.util.Log
import java.io.BufferedInputStream
import java.io.File
import java.io.InputStream
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.zstandard.ZstdCompressorInputStream

/** Unpacks zstd-compressed tar archives (`.tar.zst`). */
object TarZst {
    private const val TAG = "TarZst"

    /**
     * Unpacks [input] into [target], keeping symbolic links and file modes. Entries that would land
     * outside [target] are skipped. Returns false when the archive cannot be read.
     */
    @JvmStatic
    fun extract(input: InputStream, target: File): Boolean = try {
        target.mkdirs()
        val base = target.canonicalFile
        TarArchiveInputStream(ZstdCompressorInputStream(BufferedInputStream(input, 256 * 1024))).use { tar ->
            while (true) {
                val entry = tar.nextEntry ?: break
                val name = entry.name.removePrefix("./")
                // Entries that would climb out of the target are skipped.
                if (name.split('/').any { it == ".." }) continue
                val out = File(target, name)
                // Paths that resolve outside the target through earlier links are skipped as well.
                if (!isInside(base, if (entry.isSymbolicLink) out.parentFile ?: target else out)) continue
                when {
                    entry.isDirectory -> out.mkdirs()
                    entry.isSymbolicLink -> {
                        out.parentFile?.mkdirs()
                        out.delete()
                        Os.symlink(entry.linkName, out.path)
                    }
                    entry.isLink -> {
                        out.parentFile?.mkdirs()
                        File(target, entry.linkName.removePrefix("./")).copyTo(out, overwrite = true)
                    }
                    else -> {
                        out.parentFile?.mkdirs()
                        out.outputStream().use { tar.copyTo(it, 256 * 1024) }
                    }
                }
                // Directories stay writable for the owner, so their entries can still be unpacked.
                if (!entry.isSymbolicLink) runCatching { Os.chmod(out.path, (entry.mode and 0xfff) or if (entry.isDirectory) 0x80 else 0) }
            }
        }
        true
    } catch (e: Exception) {
        Log.e(TAG, "cannot unpack into ${target.path}", e)
        false
    }

    private fun isInside(base: File, file: File): Boolean {
        val path = file.canonicalPath
        return path == base.path || path.startsWith(base.path + File.separator)
    }
}
