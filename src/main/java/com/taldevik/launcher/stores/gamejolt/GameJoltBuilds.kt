package com.taldevik.launcher.stores.gamejolt

import android.content.Context
import com.taldevik.launcher.stores.CatalogItem
import org.json.JSONArray
import org.json.JSONObject

/**
 * Resolves a game's downloadable builds from Game Jolt's store overview payload.
 *
 * Releases are versions of packages and builds are platform slices of a release. A package's
 * installable artifact is the build on its latest release, and the executable within it is taken
 * from a windows launch option when there is one.
 */
internal object GameJoltBuilds {
    /**
     * A null payload yields an empty list. Builds without a primary_file are dropped before
     * ranking, so they never count as a package's latest.
     */
    fun parse(payload: JSONObject?): List<GameJoltBuild> {
        if (payload == null) return emptyList()

        val packages = objects(payload.optJSONArray("packages"))
        // Duplicate package ids keep the title of the last entry.
        val titles = packages.associate { it.optLong("id") to it.optString("title") }

        // Duplicate release ids keep the last entry.
        val releases = objects(payload.optJSONArray("releases")).associateBy { it.optLong("id") }
        val launchOptions = objects(payload.optJSONArray("launchOptions"))
        val builds = objects(payload.optJSONArray("builds")).filter { it.optJSONObject("primary_file") != null }

        // A build whose release is missing ranks by its release id alone, as if published at 0.
        fun rankOf(build: JSONObject) =
            releaseRank(
                releases[build.optLong("game_release_id")],
                build.optLong("game_release_id"),
            )

        // The newest release per package is ranked by its publish time, with the release id as
        // a tie-break.
        val newestRank =
            builds
                .groupBy { it.optLong("game_package_id") }
                .mapValues { (_, group) -> group.maxOf { rankOf(it) } }

        // Every build sharing the newest rank is kept, so one release can give several platform
        // builds.
        val latest =
            builds.filter { rankOf(it) == newestRank[it.optLong("game_package_id")] }

        return latest.map { build ->
            val file = build.optJSONObject("primary_file")
            val release = releases[build.optLong("game_release_id")]
            val id = build.optLong("id")
            val packageId = build.optLong("game_package_id")
            // Both slash kinds are stripped, so "a/b\c.zip" becomes "c.zip".
            val fileName =
                (file?.optString("filename").orEmpty())
                    .substringAfterLast('/')
                    .substringAfterLast('\\')

            val launchOption =
                launchOptions.firstOrNull {
                    // A prefix match also accepts os values that extend "windows". The first match
                    // wins.
                    it.optLong("game_build_id") == id && it.optString("os").startsWith("windows")
                }

            GameJoltBuild(
                id = id.toString(),
                packageId = packageId.toString(),
                packageTitle = titles[packageId].orEmpty(),
                version = release?.optString("version_number").orEmpty(),
                filename = fileName,
                size = file?.optLong("filesize") ?: 0L,
                stamp = release?.optLong("published_on")?.takeIf { it > 0 }?.toString().orEmpty(),
                platforms = platforms(build),
                folder = build.optString("folder"),
                executable = launchOption?.optString("executable_path").orEmpty(),
            )
        }.sortedWith(
            compareByDescending<GameJoltBuild> { it.installable }
                .thenByDescending { it.stamp.toLongOrNull() ?: 0L }
                .thenByDescending { it.id.toLongOrNull() ?: 0L },
        )
    }

    fun platforms(build: JSONObject): Set<String> {
        val result = mutableSetOf<String>()
        // The 32- and 64-bit flags fold into one platform name.
        if (build.optBoolean("os_windows") || build.optBoolean("os_windows_64")) result += "windows"
        if (build.optBoolean("os_linux") || build.optBoolean("os_linux_64")) result += "linux"
        if (build.optBoolean("os_mac") || build.optBoolean("os_mac_64")) result += "osx"
        if (build.optBoolean("os_other")) result += "other"
        // A build with no platform flag is treated as a web build.
        return result.ifEmpty { setOf("web") }
    }

    /** Reads the store overview for a game, or returns null when the request fails. */
    fun load(
        context: Context,
        gameId: String,
    ): List<GameJoltBuild>? {
        val answer = GameJoltApi.overview(gameId, GameJoltAuth.cookies(context))
        // A failed request gives null, while a payload with no builds gives an empty list.
        if (!answer.ok) return null
        return parse(answer.payload)
    }

    fun byId(
        builds: List<GameJoltBuild>,
        id: String,
    ): GameJoltBuild? = builds.firstOrNull { it.id == id }

    /**
     * Takes the newest installable build only when given the order parse returns.
     */
    fun preferred(builds: List<GameJoltBuild>): GameJoltBuild? = builds.firstOrNull { it.installable }

    /**
     * Download size in bytes of the item's chosen build, or of the preferred build when none was
     * chosen; 0 when it can't be resolved.
     */
    fun size(
        context: Context,
        item: CatalogItem,
    ): Long {
        // Falls back to the item id when gameId is absent or empty.
        val gameId = (item.extra["gameId"] as? String).orEmpty().ifEmpty { item.id }
        val builds = load(context, gameId) ?: return 0L
        // An unknown or absent buildId falls back to the preferred build.
        val chosen = (item.extra["buildId"] as? String)?.let { byId(builds, it) } ?: preferred(builds)
        return chosen?.size ?: 0L
    }

    /**
     * Publish time dominates and the id breaks ties. For example, published_on 5 and id 7 give
     * 5_000_007.
     */
    private fun releaseRank(
        release: JSONObject?,
        id: Long,
    ): Long = (release?.optLong("published_on") ?: 0L) * 1_000_000L + id

    private fun objects(array: JSONArray?): List<JSONObject> {
        if (array == null) return emptyList()
        // Entries that are not objects are skipped.
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
    }
}
