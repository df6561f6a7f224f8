package com.taldevik.launcher.stores

import java.io.File
import java.util.Locale

/** Finds the executable that starts a game in its install folder. */
object StoreExe {
    /** Helpers that are never the game itself. */
    private val NOT_GAME = listOf(
        "unins", "setup", "install", "redist", "vcredist", "directx", "dxsetup", "crash", "report",
        "launcherpatcher", "updater", "update", "easyanticheat", "battleye", "uploader", "touchup",
        "dotnet", "physx", "oalinst", "cleanup", "helper", "benchmark",
    )

    /**
     * The executable for [folder] relative to it, with '/' separators: [hint] when it names an
     * existing file, else the best-ranked .exe (name near [title], shallow, large). "" when the
     * folder holds no executable.
     */
    fun pick(folder: File, hint: String?, title: String): String {
        hint?.trim()?.replace('\\', '/')?.trimStart('/')?.takeIf { it.isNotEmpty() }?.let { h ->
            findIgnoringCase(folder, h)?.let { return it.relativeTo(folder).path.replace('\\', '/') }
        }
        val exes = folder.walkTopDown().maxDepth(4)
            .filter { it.isFile && it.name.lowercase(Locale.ROOT).endsWith(".exe") }
            .toList()
        if (exes.isEmpty()) return ""
        val key = squash(title)
        val best = exes.maxByOrNull { exe ->
            val name = squash(exe.nameWithoutExtension)
            var score = 0L
            if (key.isNotEmpty() && name == key) score += 4_000_000_000L
            else if (key.isNotEmpty() && (name.contains(key) || key.contains(name)) && name.length >= 3) score += 2_000_000_000L
            if (NOT_GAME.any { name.contains(it) }) score -= 8_000_000_000L
            val depth = exe.relativeTo(folder).path.count { it == File.separatorChar }
            score -= depth * 100_000_000L
            score + exe.length().coerceAtMost(99_000_000L)
        } ?: return ""
        return best.relativeTo(folder).path.replace('\\', '/')
    }

    private fun squash(s: String) = s.lowercase(Locale.ROOT).filter { it.isLetterOrDigit() }

    /** [relative] under [base], matching each part case-insensitively. */
    private fun findIgnoringCase(base: File, relative: String): File? {
        var dir = base
        for (part in relative.split('/').filter { it.isNotEmpty() && it != "." }) {
            val exact = File(dir, part)
            dir = if (exact.exists()) exact
            else dir.listFiles()?.firstOrNull { it.name.equals(part, ignoreCase = true) } ?: return null
        }
        return dir.takeIf { it.isFile }
    }
}
