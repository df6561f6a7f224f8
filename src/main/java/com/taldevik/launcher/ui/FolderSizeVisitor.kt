/*
 * Walks a file tree and adds each regular file's size into a shared counter, continuing past
 * entries that cannot be read.
 */
package com.taldevik.launcher.ui

import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import kotlin.jvm.internal.Ref

/**
 * The caller owns total and reads it once the walk returns; this visitor only adds to it.
 */
class FolderSizeVisitor(private val total: Ref.LongRef) : SimpleFileVisitor<Path>() {
    override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
        // Directories, links and other non-regular entries add nothing.
        if (attrs.isRegularFile) total.element += attrs.size()
        return FileVisitResult.CONTINUE
    }
    // unreadable entries are skipped, not fatal
    override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult = FileVisitResult.CONTINUE
}
