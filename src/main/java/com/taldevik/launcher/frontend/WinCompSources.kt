package com.taldevik.launcher.frontend

import org.json.JSONArray
import org.json.JSONObject

/** Where the Windows components a game needs were found. */
object WinCompSources {
    /** How a need was found: in the game's folder, or in Steam's install script of the app. */
    enum class Origin { FOLDER, STEAM }

    /**
     * One component a game needs. [component] is the component's id (null when the need is
     * known but no component provides it), [original] what was found (a redistributable's
     * path or name), [confirmed] whether the component is known to be in place, [args] the
     * details shown with the reason.
     */
    data class Finding(
        val component: String?,
        val original: String,
        val origin: Origin,
        val confirmed: Boolean,
        val args: List<String> = emptyList(),
    ) {
        fun toJson(): JSONObject = JSONObject()
            .put("component", component ?: JSONObject.NULL)
            .put("original", original)
            .put("origin", origin.name)
            .put("confirmed", confirmed)
            .put("args", JSONArray(args))

        companion object {
            fun fromJson(o: JSONObject): Finding? {
                val origin = runCatching { Origin.valueOf(o.optString("origin")) }.getOrNull() ?: return null
                val args = o.optJSONArray("args")
                return Finding(
                    component = if (o.isNull("component")) null else o.optString("component"),
                    original = o.optString("original"),
                    origin = origin,
                    confirmed = o.optBoolean("confirmed"),
                    args = (0 until (args?.length() ?: 0)).map { args!!.optString(it) },
                )
            }
        }
    }

    /** Findings from a folder scan and from Steam's script, the folder's first; one per component. */
    fun findings(gameDir: java.io.File?, steamAppId: Int?): List<Finding> {
        val folder = gameDir?.let(DependencyDetector::detect).orEmpty()
            .map { Finding(it.componentName, it.reason, Origin.FOLDER, false, listOf(it.reason, it.kind.name)) }
        val steam = steamAppId?.let { SteamRedists.detect(gameDir, it) }.orEmpty()
            .map { Finding(it.componentName, it.reason, Origin.STEAM, false, listOf(it.reason, it.kind.name)) }
        return (folder + steam).distinctBy { it.component ?: it.original }
    }
}
