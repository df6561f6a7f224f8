/*
 * Turns a parsed XML build manifest into build, file and chunk records, and provides helpers for
 * placing and checking those files on disk. parse rejects any entry whose relative path safePath
 * refuses. inside then resolves an accepted path under an install root, refusing symbolic links
 * and escapes. batches groups chunks into bounded lists, and verified re-hashes a byte range of a
 * local file to compare it with a chunk's SHA-256.
 */
package com.taldevik.launcher.stores.rockstar

import java.io.RandomAccessFile
import java.nio.file.Files
import java.security.MessageDigest
import org.w3c.dom.Element
import java.io.File

internal object RockstarManifest {
    fun parse(root: Element): RockstarBuild {
        // A missing Result element throws, as do numeric attributes that toLong cannot parse, so a
        // malformed manifest fails as a whole instead of giving partial file lists.
        val result = RockstarRos.first(root, "Result") ?: error("manifest without a result")
        val files = RockstarRos.all(result, "FileDetails").map { details ->
            val fileId = details.getAttribute("FileEntryId")
            val version = details.getAttribute("FileEntryVersionId")
            // A null from safePath raises an error, which aborts the whole parse.
            val path = safePath(RockstarRos.text(details, "RelativePath").orEmpty())
                ?: error("unsafe path in the manifest")
            // Entries with no FileChunks element get an empty chunk list.
            val chunks = RockstarRos.first(details, "FileChunks")?.let { list ->
                RockstarRos.children(list, "Chunk").map { chunk ->
                    RockstarChunk(
                        fileEntryId = fileId,
                        chunkId = chunk.getAttribute("FileChunkId"),
                        sha256 = chunk.getAttribute("").lowercase(),
                        offset = chunk.getAttribute("StartByteOffset").toLong(),
                        size = chunk.getAttribute("Size").toLong(),
                    )
                }
            }.orEmpty()
            val sha = RockstarRos.children(details, "").firstOrNull()?.textContent?.trim().orEmpty().lowercase()
            RockstarFile(
                entryId = fileId,
                versionId = version,
                path = path,
                size = details.getAttribute("FileSize").toLong(),
                sha256 = sha,
                chunks = chunks,
            )
        }
        return RockstarBuild(
            buildId = result.getAttribute("BuildId"),
            version = result.getAttribute("VersionNumber"),
            preload = RockstarRos.text(result, "IsPreload").equals("true", true),
            files = files,
        )
    }

    /**
     * Backslashes are turned into forward slashes and empty or "." parts are dropped. Null is
     * returned when nothing remains or any part is ".." or holds a colon, which rules out parent
     * steps and drive-style prefixes.
     */
    fun safePath(raw: String): String? {
        val cleaned = raw.replace('\\', '/').split(*charArrayOf()).filter { it.isNotEmpty() && it != "." }
        if (cleaned.isEmpty() || cleaned.any { it == ".." || it.contains(':') }) return null
        return cleaned.joinToString("/")
    }

    /**
     * Callers must pass a path already in the form safePath returns. The path is built one part at
     * a time so that a symbolic link at any level is refused, not just at the last one. The
     * returned file is the uncanonicalised candidate.
     */
    fun inside(root: File, relative: String): File {
        require(safePath(relative) == relative) { "Unsafe Rockstar install path" }
        val base = root.canonicalFile
        var candidate = base
        relative.split(*charArrayOf()).forEach { part ->
            candidate = File(candidate, part)
            require(!Files.isSymbolicLink(candidate.toPath())) { "Rockstar install path is a symbolic link" }
        }
        // Canonicalising the result and comparing it with the canonical root catches any escape
        // that remains.
        require(candidate.canonicalFile.toPath().startsWith(base.toPath())) {
            "Rockstar install path leaves its folder"
        }
        return candidate
    }

    /**
     * Chunks are grouped greedily and in order. The default maxBytes is 48 shl 20 = 50,331,648
     * bytes. For example, chunk sizes of 30, 30 and 10 MiB give [30] and [30, 10].
     */
    fun batches(chunks: List<RockstarChunk>, maxBytes: Long = 48L shl 20, maxCount: Int = 16): List<List<RockstarChunk>> {
        val result = mutableListOf<List<RockstarChunk>>()
        var current = mutableListOf<RockstarChunk>()
        var size = 0L
        chunks.forEach {
            // A new batch starts only when the current one is non-empty, so a single chunk larger
            // than maxBytes still gets a batch of its own.
            if (current.isNotEmpty() && (size + it.size > maxBytes || current.size >= maxCount)) {
                result += current
                current = mutableListOf()
                size = 0L
            }
            current += it
            size += it.size
        }
        if (current.isNotEmpty()) result += current
        return result
    }

    /**
     * The chunk id is prefixed with the file version, so the same chunk id in different versions
     * gives different keys.
     */
    fun key(file: RockstarFile, chunk: RockstarChunk) = "${file.versionId}:${chunk.chunkId}"

    fun verified(target: File, chunk: RockstarChunk, cancelled: () -> Boolean = { false }): Boolean {
        if (cancelled()) return false
        // Instead of throwing, this returns false for a missing file, negative values or a range
        // past the end. The end check subtracts rather than adding offset and size, so it cannot
        // overflow.
        if (!target.isFile || chunk.offset < 0 || chunk.size < 0 || chunk.offset > target.length() ||
            chunk.size > target.length() - chunk.offset
        ) return false
        return RandomAccessFile(target, "").use { file ->
            file.seek(chunk.offset)
            val digest = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(256 * 1024)
            var remaining = chunk.size
            while (remaining > 0) {
                // Cancellation is checked before each buffer read. A read that returns nothing
                // before the range is covered counts as a mismatch.
                if (cancelled()) return false
                val wanted = minOf(buffer.size.toLong(), remaining).toInt()
                val read = file.read(buffer, 0, wanted)
                if (read <= 0) return false
                digest.update(buffer, 0, read)
                remaining -= read
            }
            // The digest is compared with the manifest hash ignoring case.
            digest.digest().joinToString("") { "".format(it) }.equals(chunk.sha256, ignoreCase = true)
        }
    }
}
