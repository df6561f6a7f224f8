package com.taldevik.launcher.session

import java.io.File

/**
 * Finds guest processes that are still running after a session has ended: processes whose
 * executable resolves under the rootfs, or that carry the ended session's `DD_DEBUG_DIR=` marker,
 * together with all of their descendants.
 */
internal object GuestLeftovers {

    private const val MARKER = "DD_DEBUG_DIR="

    /**
     * The leftover guest PIDs in `/proc`. A process is a leftover when:
     *  - its executable resolves under [rootfs], or
     *  - it carries the `DD_DEBUG_DIR=` marker of the [ended] directory in its environment.
     *
     * Descendants of leftovers are included as well. PIDs in [skip] are never reported.
     */
    fun find(
        rootfs: String,
        ended: File?,
        skip: Set<Int>,
    ): Set<Int> {
        val marker = ended?.let { MARKER + it.path }
        val parents = HashMap<Int, Int>()
        val leftover = HashSet<Int>()
        val pids = File("/proc").listFiles { f -> f.name.all { it.isDigit() } } ?: return emptySet()
        for (proc in pids) {
            val pid = proc.name.toIntOrNull() ?: continue
            // Parents are recorded before the skip check, so a skipped process still links its
            // children to a leftover ancestor during the descendant walk.
            parentOf(proc)?.let { parents[pid] = it }
            if (pid in skip) continue
            // Primary check: the executable resolves under the rootfs. An unreadable exe link never counts.
            val under = try {
                File(proc, "exe").canonicalPath.startsWith(rootfs)
            } catch (_: Throwable) {
                false
            }
            // Fallback: the ended session's marker in the environment; an unreadable environ never counts.
            if (!under) {
                if (marker == null) continue
                val environ = runCatching { File(proc, "environ").readBytes() }.getOrNull()
                if (!carries(environ, marker)) continue
            }
            leftover.add(pid)
        }
        // Skip is removed only after expansion, so descendants reached through a skipped PID are
        // still reported.
        return withDescendants(leftover, parents) - skip
    }

    /**
     * True iff the environ blob carries [marker] as one whole NUL-delimited entry — not merely as a
     * substring of a longer entry.
     */
    internal fun carries(environ: ByteArray?, marker: String): Boolean {
        if (environ == null) return false
        val m = marker.toByteArray()
        var start = 0
        while (start < environ.size) {
            var end = start
            while (end < environ.size && environ[end] != 0.toByte()) end++
            if (end - start == m.size && (m.indices).all { environ[start + it] == m[it] }) return true
            // Steps past the NUL; a trailing NUL ends the loop without an extra empty entry.
            start = end + 1
        }
        return false
    }

    /** [roots] plus every descendant (fixpoint over a parent map); PID 1 is never added. */
    internal fun withDescendants(roots: Set<Int>, parents: Map<Int, Int>): Set<Int> {
        val out = HashSet(roots)
        var grew = true
        while (grew) {
            grew = false
            // The loop stops once a full pass adds nothing; the set only grows and is bounded by
            // the parent map's keys.
            for ((pid, parent) in parents) if (pid > 1 && parent in out) if (out.add(pid)) grew = true
        }
        return out
    }

    private fun parentOf(proc: File): Int? {
        // For example, "42 (a) b) S 7 …" yields "S 7 …", whose second field is 7; an unreadable
        // stat leaves the process unlinked.
        val stat = runCatching { File(proc, "stat").readText() }.getOrNull() ?: return null
        // (comm) may contain spaces/parens → the ppid is the second field AFTER the last ')'.
        return stat.substringAfterLast(") ").split(' ').getOrNull(1)?.toIntOrNull()
    }
}
