package com.taldevik.launcher.stores

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * The record a store install leaves in its game folder: which store and game it is, how to launch
 * it, which version is installed and the art to show. [state] is "installing" while files are
 * written, "updating" while an installed copy is being replaced and "installed" once done.
 */
data class StoreGameSidecar(
    val store: Store,
    val id: String,
    val title: String,
    /** Launch executable, relative to the game folder. */
    val exe: String = "",
    val args: List<String> = emptyList(),
    val env: Map<String, String> = emptyMap(),
    val installVersion: String = "",
    val installedAt: Long = 0L,
    /** Portrait art. */
    val cover: String? = null,
    /** Landscape art. */
    val hero: String? = null,
    /** Clear logo. */
    val logo: String? = null,
    /** Store-specific extras. */
    val extra: Map<String, String> = emptyMap(),
    val state: String = STATE_INSTALLED,
    /** Wine prefix and runner the user picked; null for the defaults. */
    val prefix: String? = null,
    val runner: String? = null,
    /** Store achievements are tracked for this game. */
    val achievements: Boolean = false,
) {
    val isInstalled: Boolean get() = state == STATE_INSTALLED

    fun toJson(): JSONObject = JSONObject()
        .put("store", store.id)
        .put("id", id)
        .put("title", title)
        .put("exe", exe)
        .put("args", JSONArray(args))
        .put("env", JSONObject(env as Map<*, *>))
        .put("version", installVersion)
        .put("installedAt", installedAt)
        .put("cover", cover ?: "")
        .put("hero", hero ?: "")
        .put("logo", logo ?: "")
        .put("extra", JSONObject(extra as Map<*, *>))
        .put("state", state)
        .put("prefix", prefix ?: "")
        .put("runner", runner ?: "")
        .put("achievements", achievements)

    /** Writes the record into [folder] through a temp file, so a cut-short write keeps the old one. */
    fun write(folder: File) {
        folder.mkdirs()
        val f = file(folder)
        val tmp = File(folder, "$FILE.tmp")
        tmp.writeText(toJson().toString())
        if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
    }

    companion object {
        const val FILE = ".store-game.json"
        const val STATE_INSTALLING = "installing"
        const val STATE_UPDATING = "updating"
        const val STATE_INSTALLED = "installed"

        fun file(folder: File): File = File(folder, FILE)

        /** The record in [folder], or null when there is none or it can't be read. */
        fun read(folder: File): StoreGameSidecar? {
            val f = file(folder)
            if (!f.isFile) return null
            return runCatching { fromJson(JSONObject(f.readText())) }.getOrNull()
        }

        /** The record of [store]'s game [id] in any store game folder. */
        fun find(context: Context, store: Store, id: String): StoreGameSidecar? =
            StoreInstallRoot.gameFolders(context).asSequence()
                .mapNotNull { read(it) }
                .firstOrNull { it.store == store && it.id == id }

        fun fromJson(o: JSONObject): StoreGameSidecar? {
            val store = Store.byId(o.optString("store")) ?: return null
            fun map(name: String): Map<String, String> = o.optJSONObject(name)?.let { m ->
                m.keys().asSequence().associateWith { m.optString(it) }
            } ?: emptyMap()
            val args = o.optJSONArray("args")?.let { a -> List(a.length()) { a.optString(it) } } ?: emptyList()
            return StoreGameSidecar(
                store = store,
                id = o.optString("id"),
                title = o.optString("title"),
                exe = o.optString("exe"),
                args = args,
                env = map("env"),
                installVersion = o.optString("version"),
                installedAt = o.optLong("installedAt"),
                cover = o.optString("cover").ifEmpty { null },
                hero = o.optString("hero").ifEmpty { null },
                logo = o.optString("logo").ifEmpty { null },
                extra = map("extra"),
                state = o.optString("state", STATE_INSTALLED),
                prefix = o.optString("prefix").ifEmpty { null },
                runner = o.optString("runner").ifEmpty { null },
                achievements = o.optBoolean("achievements"),
            )
        }
    }
}
