package com.taldevik.launcher.frontend

import android.content.Context
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.session.SessionState
import java.io.File

/**
 * A Steam game's launch options and other per-app settings, read from and written to the
 * account's localconfig.vdf (`UserLocalConfigStore/Software/Valve/Steam/apps/<appid>`).
 */
object SteamLaunchOptions {
    /** How a write went: saved, refused because Steam is running in a session, or failed. */
    enum class Saved { YES, DESKTOP, NO }

    private const val LAUNCH_OPTIONS = "LaunchOptions"
    private val APPS_PATH = listOf("UserLocalConfigStore", "Software", "Valve", "Steam", "apps")
    private val lock = Any()

    private fun configFile(steamRoot: File): File? =
        AddedGames.accountConfig(steamRoot)?.let { File(it, "localconfig.vdf") }?.takeIf { it.isFile }

    /** [key] of app [appId]: its value, [default] when the app does not set it, null when unreadable. */
    fun steamAppSetting(steamRoot: File, appId: Int, key: String, default: String): String? = synchronized(lock) {
        val file = configFile(steamRoot) ?: return null
        val root = runCatching { Vdf.parse(file.readText()) }.getOrNull() ?: return null
        val app = Vdf.block(root, APPS_PATH + appId.toString(), create = false)
        (app?.get(key) as? String) ?: default
    }

    /**
     * Sets [key] of app [appId] to [value] (null removes it), if it still holds [expected]
     * ([default] standing for an unset key). False when the file cannot be read or written,
     * or the setting changed meanwhile.
     */
    fun writeSteamAppSetting(
        steamRoot: File,
        appId: Int,
        key: String,
        expected: String,
        value: String?,
        default: String,
    ): Boolean = synchronized(lock) {
        val file = configFile(steamRoot) ?: return false
        runCatching {
            val root = Vdf.parse(file.readText())
            val app = Vdf.block(root, APPS_PATH + appId.toString(), create = true)!!
            val current = (app[key] as? String) ?: default
            if (current != expected) return false
            if (value == null) app.remove(key) else app[key] = value
            val tmp = File(file.path + ".tmp")
            tmp.writeText(Vdf.write(root))
            tmp.renameTo(file)
        }.getOrDefault(false)
    }

    /** The launch options of [appId]; null when Steam's config cannot be read. */
    fun current(context: Context, appId: Int): String? =
        steamAppSetting(SessionPrefs.activeSteamRoot(context), appId, LAUNCH_OPTIONS, "")

    /** Saves [value] as [appId]'s launch options, expecting them to still be [before]. */
    fun set(context: Context, appId: Int?, value: String, before: String?): Saved {
        if (appId == null) return Saved.NO
        // Steam keeps its config in memory while it runs and would write over the change.
        if (SessionState.running) return Saved.DESKTOP
        val ok = writeSteamAppSetting(
            SessionPrefs.activeSteamRoot(context), appId, LAUNCH_OPTIONS, before ?: "", value.trim().ifEmpty { null }, "",
        )
        return if (ok) Saved.YES else Saved.NO
    }

    /** Valve's KeyValues text: quoted keys with quoted values or `{ }` blocks. */
    internal object Vdf {
        fun parse(text: String): LinkedHashMap<String, Any> {
            var i = 0
            fun skip() {
                while (i < text.length) {
                    val c = text[i]
                    if (c.isWhitespace()) i++
                    else if (c == '/' && i + 1 < text.length && text[i + 1] == '/') {
                        while (i < text.length && text[i] != '\n') i++
                    } else break
                }
            }
            fun token(): String {
                val sb = StringBuilder()
                if (text[i] == '"') {
                    i++
                    while (i < text.length && text[i] != '"') {
                        if (text[i] == '\\' && i + 1 < text.length) { sb.append(text[i]); i++ }
                        sb.append(text[i]); i++
                    }
                    i++
                } else {
                    while (i < text.length && !text[i].isWhitespace() && text[i] != '{' && text[i] != '}' && text[i] != '"') {
                        sb.append(text[i]); i++
                    }
                }
                return sb.toString()
            }
            fun block(): LinkedHashMap<String, Any> {
                val map = LinkedHashMap<String, Any>()
                while (true) {
                    skip()
                    if (i >= text.length) return map
                    if (text[i] == '}') { i++; return map }
                    val key = token()
                    skip()
                    if (i >= text.length) return map
                    if (text[i] == '{') { i++; map[key] = block() } else map[key] = token()
                }
            }
            return block()
        }

        @Suppress("UNCHECKED_CAST")
        fun block(root: LinkedHashMap<String, Any>, path: List<String>, create: Boolean): LinkedHashMap<String, Any>? {
            var cur = root
            for (name in path) {
                val key = cur.keys.firstOrNull { it.equals(name, ignoreCase = true) }
                val next = key?.let { cur[it] as? LinkedHashMap<String, Any> }
                cur = next ?: if (create) LinkedHashMap<String, Any>().also { cur[key ?: name] = it } else return null
            }
            return cur
        }

        @Suppress("UNCHECKED_CAST")
        fun write(root: Map<String, Any>): String {
            val sb = StringBuilder()
            fun emit(map: Map<String, Any>, depth: Int) {
                val tabs = "\t".repeat(depth)
                for ((k, v) in map) {
                    if (v is Map<*, *>) {
                        sb.append(tabs).append('"').append(k).append("\"\n").append(tabs).append("{\n")
                        emit(v as Map<String, Any>, depth + 1)
                        sb.append(tabs).append("}\n")
                    } else {
                        sb.append(tabs).append('"').append(k).append("\"\t\t\"").append(escape(v.toString())).append("\"\n")
                    }
                }
            }
            emit(root, 0)
            return sb.toString()
        }

        /** Quotes inside [s] as `\"`, leaving existing escape pairs as they are. */
        private fun escape(s: String): String {
            val sb = StringBuilder()
            var i = 0
            while (i < s.length) {
                val c = s[i]
                if (c == '\\') {
                    sb.append(if (i + 1 < s.length) "\\" + s[i + 1] else "\\\\")
                    i += 2
                    continue
                }
                if (c == '"') sb.append('\\')
                sb.append(c)
                i++
            }
            return sb.toString()
        }
    }
}
