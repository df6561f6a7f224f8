/*
 * Provides file helpers for formatting sizes, deleting or clearing trees, measuring sizes, and
 * copying or moving with progress and cancellation. Cancellation is polled through an isCancelled
 * lambda and raised as CancellationException, which delete and copy let propagate after removing
 * only what they created; moveWithProgress instead returns false if cancelled before it starts. A
 * copy first sums the source with totalSize, then recurses while a one-element array carries the
 * running byte count across every file. Files are streamed in chunks, an existing destination is
 * replaced through a sibling temp directory and an atomic move, and symlinks are recreated as
 * links, never followed.
 */
package com.taldevik.launcher.files

import android.content.Context
import android.util.Log
import com.taldevik.launcher.R
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.PosixFilePermission
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.log10
import kotlin.math.pow

object FileOps {

    private const val TAG = "FileOps"

    // --- Formatage ---

    fun formatBytes(context: Context, bytes: Long): String {
        // Zero or negative sizes return the localized zero string instead of reaching log10.
        if (bytes <= 0) return context.getString(R.string.fm_size_zero)
        val units = arrayOf(
            context.getString(R.string.fm_unit_bytes),
            "KB",
            "MB",
            "GB",
            "TB",
        )
        val digits = log10(bytes.toDouble())
        val base = log10(1024.0)
        // Index is floor(log base 1024 of bytes), capped at TB; for 1536 bytes, 3.186 / 3.010 =
        // 1.06 gives index 1, so 1536 / 1024 prints "1.50 KB".
        val index = (digits / base).toInt().coerceIn(0, units.lastIndex)
        // Locale.ENGLISH keeps the decimal separator a dot whatever the device locale.
        return "%.2f %s".format(Locale.ENGLISH, bytes / 1024.0.pow(index.toDouble()), units[index])
    }

    // --- Opérations de base ---

    fun isSymlink(file: File): Boolean =
        try { Files.isSymbolicLink(file.toPath()) } catch (_: Exception) { false }

    /**
     * Returns false for null; directories that are symlinks skip clearing, so only the link is
     * removed and its target's contents are left alone.
     */
    fun delete(target: File?, isCancelled: () -> Boolean = { false }): Boolean {
        if (isCancelled()) throw CancellationException("Delete cancelled: $target")
        if (target == null) return false
        if (target.isDirectory && !isSymlink(target) && !clear(target, isCancelled)) return false
        // Checked again so a cancel arriving after the contents are gone still keeps the entry
        // itself.
        if (isCancelled()) throw CancellationException("Delete cancelled: $target")
        return target.delete()
    }

    /** Vide le contenu d'un dossier sans supprimer le dossier lui-même */
    fun clear(dir: File, isCancelled: () -> Boolean = { false }): Boolean {
        // A null listing (not a directory or unreadable) counts as success.
        val children = dir.listFiles() ?: return true
        var allDeleted = true
        for (child in children) {
            // Continues after a failure so as many children as possible go; any single failure
            // makes the result false.
            if (!delete(child, isCancelled)) allDeleted = false
        }
        return allDeleted
    }

    fun totalSize(f: File?, isCancelled: () -> Boolean = { false }): Long {
        if (isCancelled()) throw CancellationException("Size scan cancelled: $f")
        // Symlinks count as 0, so link targets are never measured twice and link cycles cannot
        // recurse forever.
        if (f == null || !f.exists() || isSymlink(f)) return 0
        if (!f.isDirectory) return f.length()
        return f.listFiles()?.sumOf { totalSize(it, isCancelled) } ?: 0
    }

    // --- Copie / déplacement avec progression ---

    fun interface ProgressCallback {
        fun onProgress(copiedBytes: Long, totalBytes: Long)
    }

    fun moveWithProgress(
        src: File,
        dst: File,
        progress: ProgressCallback?,
        isCancelled: () -> Boolean = { false },
    ): Boolean {
        // Same canonical path is treated as success with nothing moved.
        if (src.sameFile(dst)) return true
        if (isCancelled()) return false
        // Rename is tried only when the destination is absent, so it never overwrites; success
        // reports progress as 1 of 1.
        if (!dst.exists() && src.renameTo(dst)) {
            progress?.onProgress(1, 1)
            return true
        }
        // The source is deleted only after a fully successful copy, and that delete gets no cancel
        // check so a finished copy is not left half-removed.
        return copyWithProgress(src, dst, progress, isCancelled) && delete(src)
    }

    fun copyWithProgress(
        src: File,
        dst: File,
        progress: ProgressCallback?,
        isCancelled: () -> Boolean = { false },
    ): Boolean {
        // Never 0, even for empty sources or symlinks. The private overload receives a fresh
        // counter so every recursive call adds to the same total.
        val total = totalSize(src, isCancelled).coerceAtLeast(1)
        return copyWithProgress(
            src = src,
            dst = dst,
            done = longArrayOf(0),
            total = total,
            progress = progress,
            isCancelled = isCancelled,
        )
    }

    private fun copyWithProgress(
        src: File,
        dst: File,
        done: LongArray,
        total: Long,
        progress: ProgressCallback?,
        isCancelled: () -> Boolean,
    ): Boolean {
        if (isCancelled()) throw CancellationException("Copy cancelled: $src")
        // Links are handled before sameFile, which would resolve them to their targets.
        if (isSymlink(src)) return copyLink(src, dst)
        if (src.sameFile(dst)) return true
        // Stops a directory being copied into its own subtree, which would recurse endlessly.
        if (src.isDirectory && dst.isWithin(src)) {
            Log.e(TAG, "Refusing to copy directory into itself: $src -> $dst")
            return false
        }

        if (src.isDirectory) {
            // Only a directory this call created is deleted on cancellation; an existing one is
            // merged into and kept.
            val ownsDestination = !dst.exists()
            if (ownsDestination && !dst.mkdirs()) return false
            return try {
                var ok = true
                // A null listing is treated as an empty directory; failing children are logged and
                // the loop continues.
                for (name in src.list() ?: return true) {
                    if (!copyWithProgress(File(src, name), File(dst, name), done, total, progress, isCancelled)) {
                        Log.e(TAG, "Failed to copy: ${File(src, name)}")
                        ok = false
                    }
                }
                ok
            } catch (e: CancellationException) {
                if (ownsDestination) delete(dst)
                throw e
            }
        }

        val parent = dst.parentFile
        if (!src.exists()) return false
        if (parent != null && !parent.exists() && !parent.mkdirs()) return false

        var out: FileChannel? = null
        var needsDstCleanup = false
        var destination = dst
        var replaceThroughParent: File? = null
        var preservedPermissions: Set<PosixFilePermission>? = null
        try {
            try {
                // CREATE_NEW fails if the destination exists, so success means this call made the
                // file and owns its cleanup.
                out = FileChannel.open(
                    dst.toPath(),
                    StandardOpenOption.WRITE,
                    StandardOpenOption.CREATE_NEW,
                )
                needsDstCleanup = true
            } catch (_: FileAlreadyExistsException) {
                // A symlinked destination is replaced at its resolved target, leaving the link in
                // place.
                if (isSymlink(dst)) destination = dst.canonicalFile
            }
            if (out == null) {
                // Existing destination: write into a temporary file and move it over atomically.
                val writableParent = destination.parentFile
                if (isSymlink(destination) || writableParent == null || !writableParent.isDirectory) {
                    throw IOException("Destination symlink target is not a writable directory entry: $dst")
                }
                if (destination.isDirectory) throw IOException("Destination is a directory: $destination")
                try {
                    // Captured so the replacement file ends up with the old file's permissions.
                    preservedPermissions = Files.getPosixFilePermissions(destination.toPath())
                } catch (_: NoSuchFileException) {
                    // Destination is gone; there are no permissions to preserve.
                } catch (_: UnsupportedOperationException) {
                    // No POSIX permissions on this filesystem; there are none to preserve.
                }
                if (destination.exists() && !destination.canWrite()) {
                    throw IOException("Destination is not writable: $destination")
                }
                // Created beside the destination so the final move stays within one directory,
                // which ATOMIC_MOVE needs.
                val replaceDirectory = Files.createTempDirectory(
                    checkNotNull(destination.absoluteFile.parentFile).toPath(),
                    ".taldevik-copy-",
                ).toFile()
                replaceThroughParent = replaceDirectory
                out = FileOutputStream(File(replaceDirectory, "file")).channel
            }
            val destinationChannel = checkNotNull(out)
            FileInputStream(src).channel.use { input ->
                destinationChannel.use { output ->
                    val size = input.size()
                    var position = 0L
                    // 4 MiB per transfer, with a cancel check before each one.
                    val chunkSize = 4096L * 1024
                    while (position < size) {
                        if (isCancelled()) throw CancellationException("Copy cancelled: $src")
                        val count = input.transferTo(position, minOf(chunkSize, size - position), output)
                        // A transfer of 0 bytes ends the copy as an IOException instead of looping
                        // without progress.
                        if (count <= 0) throw IOException("Incomplete copy: $position/$size bytes")
                        position += count
                        // Running total across all files: copying two 3 MiB files reports 3145728
                        // then 6291456, out of 6291456.
                        done[0] += count
                        progress?.onProgress(done[0], total)
                    }
                    // Final check after the last chunk; empty files skip it.
                    if (size > 0 && isCancelled()) throw CancellationException("Copy cancelled: $src")
                }
            }
            replaceThroughParent?.let { directory ->
                val temp = File(directory, "file").toPath()
                preservedPermissions?.let { permissions ->
                    try {
                        if (Files.getPosixFilePermissions(temp) != permissions) {
                            Files.setPosixFilePermissions(temp, permissions)
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, "Failed to restore destination permissions: $destination", e)
                    }
                }
                // Last point to cancel before the existing destination's content is replaced.
                if (isCancelled()) throw CancellationException("Copy cancelled: $src")
                Files.move(temp, destination.toPath(), StandardCopyOption.ATOMIC_MOVE)
            }
            return true
        } catch (e: IOException) {
            Log.e(TAG, "Failed to copy file: $src to $dst", e)
            // Only a file this call created is removed; an existing destination is untouched
            // because writes went to the temp file.
            if (needsDstCleanup) dst.delete()
            return false
        } catch (e: CancellationException) {
            if (needsDstCleanup) dst.delete()
            throw e
        } finally {
            out?.close()
            replaceThroughParent?.let {
                // After a successful move the temp file is already gone; the directory is removed
                // either way.
                File(it, "file").delete()
                it.delete()
            }
        }
    }

    private fun copyLink(src: File, dst: File): Boolean {
        // Absolute, not canonical, paths are compared so the link itself is not resolved.
        if (src.absoluteFile == dst.absoluteFile) return true
        return try {
            // The link target is reused verbatim, so relative links stay relative.
            val target = Files.readSymbolicLink(src.toPath())
            val parent = dst.parentFile
            if (parent != null && !parent.exists() && !parent.mkdirs()) return false
            try {
                Files.createSymbolicLink(dst.toPath(), target)
            } catch (_: FileAlreadyExistsException) {
                // An existing destination is replaced by building the link in a sibling temp
                // directory and moving it over atomically.
                val directory = Files.createTempDirectory(
                    checkNotNull(dst.absoluteFile.parentFile).toPath(),
                    ".taldevik-link-",
                )
                val link = directory.resolve("link")
                try {
                    Files.createSymbolicLink(link, target)
                    Files.move(link, dst.toPath(), StandardCopyOption.ATOMIC_MOVE)
                } finally {
                    Files.deleteIfExists(link)
                    Files.deleteIfExists(directory)
                }
            }
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to copy link: $src to $dst", e)
            false
        }
    }

    private fun File.sameFile(other: File): Boolean = try {
        canonicalPath == other.canonicalPath
    } catch (_: IOException) {
        // Falls back to absolute paths when either side cannot be canonicalized.
        absolutePath == other.absolutePath
    }

    internal fun File.isWithin(ancestor: File): Boolean {
        val child = try { canonicalPath } catch (_: IOException) { absolutePath }
        val parent = try { ancestor.canonicalPath } catch (_: IOException) { ancestor.absolutePath }
        // The separator suffix keeps a sibling such as /a/bc from counting as inside /a/b.
        return child == parent || child.startsWith("$parent${File.separator}")
    }
}
