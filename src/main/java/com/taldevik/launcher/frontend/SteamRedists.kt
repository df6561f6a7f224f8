package com.taldevik.launcher.frontend

import java.io.File

/**
 * The redistributables Steam would run for an app before its first start: the `Run Process`
 * entries of the install scripts (installscript.vdf) in the game's folder and its
 * _CommonRedist.
 */
object SteamRedists {
    private val PROCESS = Regex("\"process\\d*\"\\s*\"([^\"]+)\"", RegexOption.IGNORE_CASE)

    fun scripts(gameDir: File): List<File> {
        val out = ArrayList<File>()
        listOf(gameDir, File(gameDir, "_CommonRedist")).forEach { base ->
            base.walkTopDown().maxDepth(4)
                .filter { it.isFile && it.name.lowercase().let { n -> n == "installscript.vdf" || n.endsWith("_installscript.vdf") } }
                .forEach { out += it }
        }
        return out.distinct()
    }

    /** The components the scripts under [gameDir] install for [appId]; empty without a folder. */
    fun detect(gameDir: File?, appId: Int): List<DependencyDetector.Recommendation> {
        if (gameDir == null || !gameDir.isDirectory || appId <= 0) return emptyList()
        val out = LinkedHashMap<String, DependencyDetector.Recommendation>()
        for (script in scripts(gameDir)) {
            val text = runCatching { script.readText() }.getOrNull() ?: continue
            for (m in PROCESS.findAll(text)) {
                val path = m.groupValues[1].replace('\\', '/')
                val name = path.substringAfterLast('/').substringBeforeLast('.')
                val component = DependencyDetector.installer(name) ?: continue
                if (component !in out) {
                    out[component] = DependencyDetector.Recommendation(
                        component, path.substringAfterLast("%INSTALLDIR%/"), DependencyDetector.Kind.INSTALLER,
                    )
                }
            }
        }
        return out.values.toList()
    }
}
