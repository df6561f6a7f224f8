/*
 * Overwrites the resolved save target through a temporary file renamed onto it, and returns true
 * only when no step throws.
 */
package com.taldevik.launcher.files

import java.io.File
import java.nio.file.Files

/** Same-directory temp + rename in-place overwrite. */
internal fun saveEditorFile(file: File, bytes: ByteArray): Boolean {
    return runCatching {
        val target = resolveEditorSaveTarget(file)
        val parent = target.parentFile
        // With no parent directory there is nowhere to put the temp file, so the bytes go straight
        // to the target.
        if (parent == null) {
            target.writeBytes(bytes)
            return@runCatching
        }
        val tmp = File.createTempFile(".${target.name}.", ".taldevik-tmp", parent)
        try {
            tmp.writeBytes(bytes)
            // Permissions are copied only where the file system supports it.
            runCatching {
                Files.setPosixFilePermissions(tmp.toPath(), Files.getPosixFilePermissions(target.toPath()))
            }
            // A false result from renameTo becomes an exception, which runCatching turns into
            // false.
            check(tmp.renameTo(target)) { "rename to ${target.name} failed" }
        } finally {
            // After a successful rename the temp path is gone, so this only removes leftovers
            // after a failure.
            tmp.delete()
        }
    }.isSuccess
}
