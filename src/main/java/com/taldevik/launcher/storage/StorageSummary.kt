/*
 * Collects the headline numbers of a StorageReport into one flat object that can be saved and read
 * back. `of` builds it from a full report, turning lists into counts and byte sums. `toJson`
 * writes it as versioned JSON to the path from `file`, and `fromJson` reads that text back.
 * `fromJson` gives null instead of throwing when the text is unreadable.
 */
package com.taldevik.launcher.storage

import java.io.File
import org.json.JSONObject

/**
 * The pre-aggregated numbers the storage main screen needs: everything BUT the per-game lists —
 * what gets persisted so that screen can render without waiting on a full scan. Read on its own.
 */
class StorageSummary(
    val at: Long,
    val total: Long,
    val free: Long,
    val buckets: Map<Bucket, Long>,
    val safe: Long,
    val games: Int,
    val gamesOnSd: Int,
    val prefixes: Long,
    val workshop: Long,
    val shaders: Long,
    tools: Int,
    unusedTools: Long,
    components: Int,
    unusedComponents: Long,
    storeGames: Int,
    flatpakApps: Int,
    flatpakShared: Long,
    logBytes: Long,
    systemClearable: Long,
) {
  /**
   * These properties are set from the plain constructor parameters, so they read the same as the
   * `val` parameters above.
   */
  val tools = tools
  val unusedTools = unusedTools
  val components = components
  val unusedComponents = unusedComponents
  val storeGames = storeGames
  val flatpakApps = flatpakApps
  val flatpakShared = flatpakShared
  val logBytes = logBytes
  val systemClearable = systemClearable

  /** Everything TaldeVik uses. */
  val taldevik: Long
    get() = buckets.values.sum()

  @Throws(org.json.JSONException::class)
  fun toJson(): String {
    val j =
        JSONObject()
            .apply {
              // Version marker that fromJson requires to be 1; a different value makes every saved
              // summary read back as null.
              put("v", 1)
              put("at", at)
              put("total", total)
              put("free", free)
              put("safe", safe)
              // Buckets are stored as a nested object keyed by enum name, so fromJson must look
              // each one up by the same name.
              put("buckets", JSONObject().apply { buckets.forEach { (b, n) -> put(b.name, n) } })
              put("games", games)
              put("gamesOnSd", gamesOnSd)
              put("prefixes", prefixes)
              put("workshop", workshop)
              put("shaders", shaders)
              put("tools", tools)
              put("unusedTools", unusedTools)
              put("components", components)
              put("unusedComponents", unusedComponents)
              put("storeGames", storeGames)
              put("flatpakApps", flatpakApps)
              put("flatpakShared", flatpakShared)
              put("logBytes", logBytes)
              put("systemClearable", systemClearable)
            }
    return j.toString()
  }

  companion object {
    /**
     * Lists become counts or byte sums here, so per-item detail is lost. For example,
     * systemCacheBytes 500 plus checkouts of 200 and 300 bytes gives systemClearable 1000.
     */
    fun of(r: StorageReport) =
        StorageSummary(
            at = r.at,
            total = r.total,
            free = r.free,
            buckets = r.buckets,
            safe = StorageState.safeBytes(r),
            games = r.games.size,
            gamesOnSd = r.gamesOnSd,
            prefixes = r.prefixes,
            workshop = r.workshop,
            shaders = r.shaders,
            tools = r.tools.size,
            unusedTools = r.unusedTools.sumOf { it.bytes },
            components = r.components.size,
            unusedComponents = r.unusedComponents.sumOf { it.bytes },
            storeGames = r.storeGames.size,
            flatpakApps = r.flatpakApps.size,
            flatpakShared = r.flatpakRuntimes + r.flatpakCache,
            logBytes = r.logBytes,
            systemClearable = r.systemCacheBytes + r.checkouts.sumOf { it.bytes },
        )

    fun fromJson(text: String) =
        runCatching {
              val j = JSONObject(text)
              // optInt yields 0 when "v" is missing, so a file without a version also reads as
              // null.
              if (j.optInt("v") != 1) return@runCatching null
              // Every other field uses get*, which throws when it is missing or of the wrong type;
              // runCatching turns that into a null result.
              val b = j.getJSONObject("buckets")
              StorageSummary(
                  at = j.getLong("at"),
                  total = j.getLong("total"),
                  free = j.getLong("free"),
                  buckets = Bucket.entries.associateWith { b.optLong(it.name) },
                  safe = j.getLong("safe"),
                  games = j.getInt("games"),
                  gamesOnSd = j.getInt("gamesOnSd"),
                  prefixes = j.getLong("prefixes"),
                  workshop = j.getLong("workshop"),
                  shaders = j.getLong("shaders"),
                  tools = j.getInt("tools"),
                  unusedTools = j.getLong("unusedTools"),
                  components = j.getInt("components"),
                  unusedComponents = j.getLong("unusedComponents"),
                  storeGames = j.getInt("storeGames"),
                  flatpakApps = j.getInt("flatpakApps"),
                  flatpakShared = j.getLong("flatpakShared"),
                  logBytes = j.getLong("logBytes"),
                  systemClearable = j.getLong("systemClearable"),
              )
            }
            .getOrNull()

    /**
     * Fixed file name under the app's files directory, shared by whoever writes and reads the
     * summary.
     */
    fun file(filesDir: File) = File(filesDir, "storage-summary.json")
  }
}
