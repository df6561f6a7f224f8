package com.taldevik.launcher.runtime

import java.io.File
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.FileVisitResult.CONTINUE
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardCopyOption.REPLACE_EXISTING
import java.nio.file.attribute.BasicFileAttributes

/**
 * Re-points the absolute symlinks of the installed guest at paths inside it.
 */
internal class SymlinkRelinkVisitor(private val root: File, private val rootPath: Path) : SimpleFileVisitor<Path>() {
    var rewritten = 0
        private set

    override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
        if (!attrs.isSymbolicLink) return CONTINUE
        try {
            val target = Files.readSymbolicLink(file).toString()
            if (!target.startsWith("/")) return CONTINUE
            // A link to a host path means what it says.
            if (NativeGuest.HOST_LINK_TARGETS.any { target == it || target.startsWith("$it/") }) return CONTINUE
            if (target.startsWith(root.path)) return CONTINUE
            // Resolve against the link's own directory in the guest.
            val resolved = rootPath.resolve(target.removePrefix("/"))
            val relative = file.parent.relativize(resolved)
            val staged = file.resolveSibling(".relink-${file.fileName}")
            Files.deleteIfExists(staged)
            Files.createSymbolicLink(staged, relative)
            Files.move(staged, file, REPLACE_EXISTING)
            rewritten++
        } catch (e: IOException) {
            // A link that cannot be read or rewritten is left alone.
        }
        return CONTINUE
    }

    override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult = CONTINUE
}
