package com.taldevik.launcher.frontend

import java.io.File

/**
 * Picks a game folder's executable: every Windows program under the folder (a few levels
 * deep) is scored by its name and place, best first.
 */
object GameExePicker {
    /** The folder's programs best first, [scores] aligned with [exes]; [uncertain] when the
     *  top two score alike, so the user should confirm the pick. */
    class Ranking(
        val exes: List<File>,
        val scores: List<Int>,
        val uncertain: Boolean = false,
    )

    private const val MAX_DEPTH = 4

    /** Helpers, installers and crash reporters that are never the game. */
    private val NOT_GAME = listOf(
        "unins", "setup", "install", "redist", "vcredist", "vc_redist", "dxsetup", "directx",
        "crash", "report", "helper", "update", "patch", "config", "settings", "dotnet",
        "physx", "easyanticheat", "battleye", "uploader", "cleanup", "prereq",
    )

    /** Folders that hold redistributables and tools rather than the game. */
    private val SKIP_DIRS = setOf(
        "_commonredist", "redist", "redistributables", "directx", "dotnet", "vcredist",
        "support", "__installer", "installers", "easyanticheat", "battleye",
    )

    fun programs(folder: File): List<File> {
        val out = ArrayList<File>()
        fun walk(dir: File, depth: Int) {
            val files = dir.listFiles() ?: return
            for (f in files.sortedBy { it.name.lowercase() }) {
                if (f.isDirectory) {
                    if (depth < MAX_DEPTH && !f.name.startsWith(".") && f.name.lowercase() !in SKIP_DIRS) walk(f, depth + 1)
                } else if (f.isFile && f.extension.equals("exe", ignoreCase = true)) {
                    out += f
                }
            }
        }
        walk(folder, 0)
        return out
    }

    fun score(folder: File, exe: File): Int {
        val name = exe.nameWithoutExtension.lowercase()
        var score = 0
        if (NOT_GAME.any { name.contains(it) }) score -= 100
        val key = key(folder.name)
        val exeKey = key(name)
        if (key.isNotEmpty() && exeKey.isNotEmpty()) {
            if (key == exeKey) score += 60
            else if (key.contains(exeKey) || exeKey.contains(key)) score += 30
        }
        if (name.contains("launcher")) score -= 10
        if (name.endsWith("64") || name.contains("win64") || name.contains("x64")) score += 5
        // Shallower programs are likelier to be the game.
        val depth = exe.path.removePrefix(folder.path).count { it == File.separatorChar } - 1
        score -= depth * 5
        // Bigger programs are likelier to be the game than small tools: up to 20 points.
        score += (exe.length() / (4L shl 20)).coerceAtMost(20L).toInt()
        return score
    }

    private fun key(name: String) = name.lowercase().filter(Char::isLetterOrDigit)

    fun rank(folder: File): Ranking {
        val scored = programs(folder).map { it to score(folder, it) }
            .sortedWith(compareByDescending<Pair<File, Int>> { it.second }.thenBy { it.first.path.lowercase() })
        val uncertain = scored.size > 1 && scored[0].second - scored[1].second < 10
        return Ranking(scored.map { it.first }, scored.map { it.second }, uncertain)
    }
}
