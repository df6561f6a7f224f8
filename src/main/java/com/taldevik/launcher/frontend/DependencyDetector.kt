package com.taldevik.launcher.frontend

import java.io.File

/**
 * Finds the Windows runtimes a game folder needs from the redistributable installers games
 * ship with (_CommonRedist, Redist, DirectX, …) and from well-known DLLs next to its programs.
 */
object DependencyDetector {
    /** How a need showed: a bundled installer, or a DLL the game carries. */
    enum class Kind { INSTALLER, DLL }

    /** A component the game needs: [componentName] its id, [reason] the file that showed it. */
    data class Recommendation(val componentName: String, val reason: String, val kind: Kind)

    private const val MAX_DEPTH = 4

    /** Installer names (lowercased, without extension) to component ids; checked in order. */
    private val INSTALLERS: List<Pair<Regex, String>> = listOf(
        Regex("vc_?redist.*(2015|2017|2019|2022|14)") to "vcrun2022",
        Regex("vc_?redist.*2013|vcredist.*12") to "vcrun2013",
        Regex("vc_?redist.*2012|vcredist.*11") to "vcrun2012",
        Regex("vc_?redist.*2010|vcredist.*10") to "vcrun2010",
        Regex("vc_?redist.*2008") to "vcrun2008",
        Regex("vc_?redist.*2005") to "vcrun2005",
        Regex("dxsetup|dxwebsetup") to "d3dx9",
        Regex("ndp4[78]|dotnet.*4\\.?[78]") to "dotnet48",
        Regex("ndp4|dotnetfx4|dotnet.*4") to "dotnet40",
        Regex("xnafx40|xna.*4") to "xna40",
        Regex("physx") to "physx",
        Regex("oalinst|openal") to "openal",
    )

    /** DLLs (lowercased) a game carries that stand for a runtime it needs. */
    private val DLLS: Map<String, String> = mapOf(
        "msvcp140.dll" to "vcrun2022",
        "vcruntime140.dll" to "vcrun2022",
        "msvcr120.dll" to "vcrun2013",
        "msvcr110.dll" to "vcrun2012",
        "msvcr100.dll" to "vcrun2010",
        "d3dx9_43.dll" to "d3dx9",
        "xinput1_3.dll" to "d3dx9",
        "physxloader.dll" to "physx",
        "openal32.dll" to "openal",
    )

    fun installer(name: String): String? {
        val n = name.lowercase()
        return INSTALLERS.firstOrNull { it.first.containsMatchIn(n) }?.second
    }

    /** Components [dir] needs, one recommendation per component, installers first. */
    fun detect(dir: File): List<Recommendation> {
        val out = LinkedHashMap<String, Recommendation>()
        val dlls = ArrayList<Recommendation>()
        fun walk(d: File, depth: Int) {
            val files = d.listFiles() ?: return
            for (f in files.sortedBy { it.name.lowercase() }) {
                if (f.isDirectory) {
                    if (depth < MAX_DEPTH && !f.name.startsWith(".")) walk(f, depth + 1)
                    continue
                }
                val ext = f.extension.lowercase()
                val rel = f.path.removePrefix(dir.path).trimStart(File.separatorChar)
                if (ext == "exe" || ext == "msi") {
                    installer(f.nameWithoutExtension)?.let { c ->
                        if (c !in out) out[c] = Recommendation(c, rel, Kind.INSTALLER)
                    }
                } else if (ext == "dll") {
                    DLLS[f.name.lowercase()]?.let { dlls += Recommendation(it, rel, Kind.DLL) }
                }
            }
        }
        walk(dir, 0)
        dlls.forEach { if (it.componentName !in out) out[it.componentName] = it }
        return out.values.toList()
    }
}
