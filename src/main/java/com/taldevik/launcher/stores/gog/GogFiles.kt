/*
 * Resolves relative GOG manifest paths inside an install folder, and reads, writes and verifies
 * the files found there. Every path goes through parts, which rejects blank, absolute, drive-style
 * and NUL paths, as well as empty, dot and dot-dot segments. inside then walks each segment,
 * refusing symbolic links, and confirms that the canonical result stays under the root. write
 * stages JSON into a synced temp file and hands it to replace. matches checks the size, then one
 * of MD5, SHA-256 or per-chunk MD5. validate screens a whole manifest for case-only collisions.
 */
package com.taldevik.launcher.stores.gog

import java.io.File
import java.io.FileOutputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.HashMap
import java.util.HashSet
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

object GogFiles {
    /**
     * Resolved through inside, so the metadata folder gets the same link and containment checks as
     * content paths.
     */
    fun dir(folder: File): File = inside(folder, ".taldevik-gog").apply { mkdirs() }

    fun journal(folder: File) = File(dir(folder), "operation.json")

    /**
     * Backslashes are normalised first, so "a\b/c" becomes [a, b, c]; "a//b" fails because of its
     * empty segment.
     */
    private fun parts(raw: String): List<String> {
        val path = raw.replace('\\', '/')
        val value = path.split('/')
        require(path.isNotBlank() && !path.startsWith('/') && !path.contains(':') && !path.contains('\u0000')) { "Invalid GOG path: $raw" }
        require(value.all { it.isNotEmpty() && it != "." && it != ".." }) { "Invalid GOG path: $raw" }
        return value
    }

    fun inside(root: File, raw: String): File {
        var value = root.canonicalFile
        for (part in parts(raw)) {
            value = File(value, part)
            // Every intermediate component is checked, not only the last one, so a link anywhere
            // along the chain is refused; components that do not exist yet pass this check.
            require(!Files.isSymbolicLink(value.toPath())) { "GOG path is a symbolic link: $raw" }
        }
        // The canonical comparison is the final containment guard, applied after the per-segment
        // checks.
        require(value.canonicalFile.toPath().startsWith(root.canonicalFile.toPath())) { "GOG path leaves installation" }
        return value
    }

    fun read(file: File): JSONObject? {
        require(!Files.isSymbolicLink(file.toPath())) { "GOG metadata is a symbolic link" }
        // A missing file yields null rather than an empty object, so callers can tell absent
        // metadata apart from empty metadata.
        return if (file.exists()) JSONObject(file.readText()) else null
    }

    fun write(file: File, value: JSONObject) {
        require(!Files.isSymbolicLink(file.toPath()))
        file.parentFile!!.mkdirs()
        // The staging file sits in the target's own directory so the move stays within one
        // directory, and it is synced before the move.
        val staging = File.createTempFile(".gog-", ".stage", file.parentFile)
        try {
            FileOutputStream(staging).use { output ->
                output.write(value.toString().toByteArray())
                output.fd.sync()
            }
            replace(staging, file)
        } finally {
            // After a successful move the staging file is gone, so this delete only has an effect
            // when writing or moving failed.
            staging.delete()
        }
    }

    fun replace(from: File, to: File) {
        require(!Files.isSymbolicLink(to.toPath()))
        try {
            Files.move(from.toPath(), to.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } catch (_: AtomicMoveNotSupportedException) {
            // Falls back to a plain replacing move when the filesystem cannot move atomically.
            Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    fun hash(file: File, algorithm: String = "MD5"): String {
        val digest = MessageDigest.getInstance(algorithm)
        file.inputStream().use {
            val buffer = ByteArray(128 * 1024)
            while (true) {
                val read = it.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Lowercase hex, two digits per byte: 32 characters for MD5 and 64 for SHA-256.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    fun matches(folder: File, file: JSONObject): Boolean {
        val local = inside(folder, file.getString("path"))
        // Links are not followed, and a size mismatch returns false before any hashing.
        if (!Files.isRegularFile(local.toPath(), LinkOption.NOFOLLOW_LINKS) || local.length() != file.getLong("size")) return false
        val md5 = file.optString("md5")
        // Only a well-formed 32-digit md5 is used; otherwise sha256 is tried, then chunks, all
        // compared case-insensitively.
        if (md5.matches(Regex("[a-fA-F0-9]{32}"))) return hash(local).equals(md5, true)
        val sha = file.optString("sha256")
        if (sha.isNotBlank()) return hash(local, "SHA-256").equals(sha, true)
        val chunks = file.optJSONArray("chunks")?.objects().orEmpty()
        if (chunks.isNotEmpty()) {
            var offset = 0L
            // Chunks are contiguous: with sizes 100 and 50, ranges start at offsets 0 and 100; all
            // stops at the first failing piece.
            val valid = chunks.all { piece ->
                val size = piece.getLong("size")
                val valid = GogEstimate.range(local, offset, size, piece.getString("md5"))
                offset += size
                valid
            }
            if (valid) return true
        }
        // With no usable checksum, or with failing chunks, the file matches only if it is empty,
        // and the size check has already compared its length to the manifest size.
        return local.length() == 0L
    }

    fun validate(files: JSONArray, folder: File) {
        val root = folder.canonicalFile
        val seen = HashSet<String>()
        val directories = HashMap<String, String>()
        val entries = HashMap<File, MutableMap<String, MutableList<String>>>()
        for (item in files.objects()) {
            val raw = item.getString("path").replace('\\', '/')
            val parts = parts(raw)
            // Launcher-reserved names starting with ".taldevik-" are rejected in any case.
            require(!raw.startsWith(".taldevik-", true) && raw != ".taldevik-store.json") { "GOG content overlaps launcher metadata" }
            // Rejects two entries that differ only by case, such as Data/x and data/X.
            require(seen.add(raw.lowercase(Locale.ROOT))) { "GOG paths differ only by case: $raw" }
            var parent = root
            var path = ""
            for (part in parts) {
                path = if (path.isEmpty()) part else "$path/$part"
                val child = File(parent, part)
                val canonical = path.lowercase(Locale.ROOT)
                // Keeps the first spelling of each path prefix, so disk checks run only once per
                // distinct prefix.
                val existing = directories.putIfAbsent(canonical, path)
                require(existing == null || existing == path) { "GOG directory paths differ only by case: $raw" }
                if (existing == null) {
                    require(!java.nio.file.Files.isSymbolicLink(child.toPath())) { "GOG path is a symbolic link: $raw" }
                    // Each parent's on-disk listing is read once and grouped by lowercase name.
                    val siblings = entries.getOrPut(parent) {
                        linkedMapOf<String, MutableList<String>>().also { names ->
                            parent.list().orEmpty().forEach { value ->
                                names.getOrPut(value.lowercase(Locale.ROOT)) { mutableListOf() }.add(value)
                            }
                        }
                    }
                    // An existing entry with the same lowercase name must have exactly the same
                    // spelling; names that are absent pass.
                    siblings[part.lowercase(Locale.ROOT)].orEmpty().forEach { existing ->
                        require(existing == part) { "An existing path differs only by case: $raw" }
                    }
                }
                parent = child
            }
        }
    }
}
