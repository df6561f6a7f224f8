package com.taldevik.launcher.sync

import java.io.File

/**
 * Decides which Syncthing folder paths are acceptable. A path must
 * canonicalise to (or inside) one of the roots, so "~/Sync/.." and symlinks
 * can't escape them, and must not overlap any forbidden path.
 */
class SyncthingGuard(
    private val home: File,
    roots: List<File>,
    forbidden: List<File>,
) {
    /**
     * Roots and forbidden paths are canonicalised once, so later symlink changes on disk are not
     * seen.
     */
    private val roots = roots.map { it.canonicalFile }
    private val forbidden = forbidden.map { it.canonicalFile }

    fun allows(path: String): Boolean {
        val trimmed = path.trim()
        if (trimmed.isEmpty()) return false
        val expanded = when {
            trimmed == "~" -> home
            trimmed.startsWith("~/") -> File(home, trimmed.removePrefix("~/"))
            else -> File(trimmed)
        }
        // Relative paths, including "~user" forms, are rejected rather than resolved against the
        // working directory.
        if (!expanded.isAbsolute) return false
        val canonical = runCatching { expanded.canonicalFile }.getOrNull() ?: return false
        if (roots.none { canonical.isWithin(it) }) return false
        // Reject a path equal to, inside, or containing a forbidden path.
        if (forbidden.any { canonical.isWithin(it) || it.isWithin(canonical) }) return false
        return true
    }

    /** Whether the folder picker may even descend into [dir]. */
    fun browsable(dir: File): Boolean {
        val canonical = runCatching { dir.canonicalFile }.getOrNull() ?: return false
        if (roots.none { canonical.isWithin(it) }) return false
        // Unlike allows, a directory that merely contains a forbidden path stays browsable, so the
        // picker can reach past it.
        if (forbidden.any { canonical.isWithin(it) }) return false
        return true
    }

    /**
     * The separator stops "/a/bc" counting as within "/a/b".
     */
    private fun File.isWithin(root: File): Boolean =
        this == root || path.startsWith(root.path + File.separator)
}
