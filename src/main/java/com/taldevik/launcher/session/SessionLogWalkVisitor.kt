/*
 * Collects files under a log folder during a file tree walk, up to a file limit and within a visit
 * budget. The caller owns the counters, flags and list. `truncated` marks a walk that stopped
 * early, and `partial` marks entries that could not be read.
 */
package com.taldevik.launcher.session

import java.io.File
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.util.ArrayList

import kotlin.jvm.internal.Ref

internal class SessionLogWalkVisitor(
    private val visited: Ref.IntRef,
    private val visitLimit: Int,
    private val truncated: Ref.BooleanRef,
    private val rootPath: Path,
    private val files: ArrayList<File>,
    private val limit: Int,
    private val partial: Ref.BooleanRef,
) : SimpleFileVisitor<Path>() {
    private fun countVisit(): FileVisitResult {
        // Every non-root directory, every file and every failed entry costs one visit. With
        // `visitLimit` 3, the fourth visit ends the walk.
        visited.element++
        if (visited.element > visitLimit) {
            truncated.element = true
            return FileVisitResult.TERMINATE
        }
        return FileVisitResult.CONTINUE
    }

    override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
        // The root folder itself is not counted against the visit limit.
        if (dir == rootPath) return FileVisitResult.CONTINUE
        return countVisit()
    }

    override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
        if (countVisit() == FileVisitResult.TERMINATE) return FileVisitResult.TERMINATE
        // The visit is counted before this check, so an entry that finds the list full still uses
        // up budget.
        if (files.size >= limit) {
            truncated.element = true
            return FileVisitResult.TERMINATE
        }
        // Symbolic links are kept even when their attributes are not those of a regular file.
        if (attrs.isRegularFile || Files.isSymbolicLink(file)) files.add(file.toFile())
        return FileVisitResult.CONTINUE
    }

    override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult {
        partial.element = true
        return countVisit()
    }

    override fun postVisitDirectory(dir: Path, exc: IOException?): FileVisitResult {
        // A directory error marks the result partial, but the walk still goes on with the
        // remaining entries.
        if (exc != null) partial.element = true
        return FileVisitResult.CONTINUE
    }
}
