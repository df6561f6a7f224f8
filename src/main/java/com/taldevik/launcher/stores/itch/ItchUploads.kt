package com.taldevik.launcher.stores.itch

import org.json.JSONArray
import org.json.JSONObject

// Helpers for reading itch.io upload records and choosing the Windows build of a game.
object ItchUploads {

    /**
     * The empty string lets uploads with a missing type count as runnable, since optString yields
     * "" for absent keys.
     */
    private val GAME_TYPES = setOf("default", "flash", "unity", "java", "html", "")
    private val PLATFORM_TRAITS = setOf("p_windows", "p_linux", "p_osx", "p_android")

    // The Windows build to install: among this game's uploads prefer a runnable
    // game type, then a Windows build when several exist, then the newest one.
    fun windows(uploads: JSONArray?): JSONObject? {
        uploads ?: return null
        val all = (0 until uploads.length()).mapNotNull(uploads::optJSONObject)
            // External and demo uploads are never picked.
            .filter { it.optString("storage") != "external" && !it.optBoolean("demo") }
        if (all.isEmpty()) return null
        val runnable = all.filter { GAME_TYPES.contains(it.optString("type")) }
        // When no upload has a runnable game type, every remaining upload stays eligible, so the
        // result is never null here.
        val candidates = runnable.ifEmpty { all }
        val windowsBuilds = candidates.filter { windows(it) }
        // Ties on the updated timestamp, compared as text, go to the higher id; if neither Windows
        // nor runnable builds exist, any eligible upload can win.
        return (windowsBuilds.ifEmpty { candidates })
            .maxWithOrNull(compareBy({ updatedAt(it) }, { it.optLong("id") }))
    }

    // The newest Windows-compatible build; uploads that aren't Windows builds
    // are left out entirely, preferring runnable game types among the rest.
    fun newestWindows(uploads: JSONArray?): JSONObject? {
        uploads ?: return null
        val candidates = (0 until uploads.length())
            .mapNotNull(uploads::optJSONObject)
            .filter { it.optString("storage") != "external" && !it.optBoolean("demo") }
            .filter(::windows)
        val runnable = candidates.filter { GAME_TYPES.contains(it.optString("type")) }
        // Unlike windows(uploads), this returns null when no eligible upload counts as a Windows
        // build.
        return (runnable.ifEmpty { candidates })
            .maxWithOrNull(compareBy({ updatedAt(it) }, { it.optLong("id") }))
    }

    // True when an upload carries a Windows build: per the platforms object
    // when present, else the traits. Uploads declaring only non-Windows
    // platforms are excluded.
    fun windows(upload: JSONObject): Boolean {
        // A platforms object with all four flags false falls through to the traits check.
        upload.optJSONObject("platforms")?.let { platforms ->
            if (platforms.optBoolean("windows")) return true
            // Only non-Windows platforms declared: not a Windows build.
            if (platforms.optBoolean("linux") || platforms.optBoolean("osx") ||
                platforms.optBoolean("android")) return false
        }
        // An upload with neither platform flags nor traits is assumed to be a Windows build.
        val traits = upload.optJSONArray("traits") ?: return true
        val names = (0 until traits.length()).map { traits.optString(it) }
        if (names.any { it == "p_windows" }) return true
        val definesPlatform = names.any { it in PLATFORM_TRAITS }
        // Traits without a platform trait count as Windows, e.g. ["demo"] gives true and
        // ["p_linux"] gives false.
        return !definesPlatform
    }

    // The platforms an upload declares, in display vocabulary (windows, linux,
    // osx, android, web), taken from the `platforms` object and the traits.
    fun platforms(upload: JSONObject): Set<String> {
        // Insertion order keeps platforms-object entries first, then traits, then web.
        val set = LinkedHashSet<String>()
        upload.optJSONObject("platforms")?.let { obj ->
            listOf("windows", "linux", "osx", "android")
                .filter { obj.optBoolean(it) }
                .forEach { set.add(it) }
        }
        upload.optJSONArray("traits")?.let { traits ->
            for (i in 0 until traits.length()) {
                when (traits.optString(i)) {
                    "p_windows" -> set.add("windows")
                    "p_linux" -> set.add("linux")
                    "p_osx" -> set.add("osx")
                    "p_android" -> set.add("android")
                }
            }
        }
        // HTML uploads also count as web.
        if (upload.optString("type") == "html") set.add("web")
        // Uploads declaring no platform default to Windows.
        return set.ifEmpty { setOf("windows") }
    }

    // The upload with the given id, or null when the id is blank or absent.
    fun byId(uploads: JSONArray?, id: String): JSONObject? {
        if (uploads == null || id.isBlank()) return null
        // Ids are compared as strings, so a numeric id 123 matches "123"; the first duplicate
        // wins.
        return (0 until uploads.length()).mapNotNull(uploads::optJSONObject)
            .firstOrNull { it.optString("id") == id }
    }

    // Reads updated_at, falling back to updatedAt.
    fun updatedAt(upload: JSONObject): String =
        upload.optString("updated_at", upload.optString("updatedAt"))

    // Reads size, falling back to size_bytes.
    fun size(upload: JSONObject): Long = upload.optLong("size", upload.optLong("size_bytes"))

    // Keeps only the last path segment of the filename.
    fun filename(upload: JSONObject): String =
        upload.optString("filename").substringAfterLast('/')
}
