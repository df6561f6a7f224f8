/*
 * Caches per-folder executable rankings and per-key names in a JSON file, each stamped with the
 * time it was stored and served only while younger than KEEP_MS. The constructor loads the file
 * once. rank and name return only fresh entries, while keepRank and keepName update the concurrent
 * maps and raise the changed flag. save writes everything back atomically only when that flag is
 * set, leaving out expired entries.
 */
package com.taldevik.launcher.frontend

import android.util.AtomicFile
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class AddedGamesCache(
  val file: File,
) {
  private val ranks = ConcurrentHashMap<String, Rank>()
  private val names = ConcurrentHashMap<String, Name>()

  /**
   * Volatile so that a flag raised by a keep call on one thread is seen by save on another.
   */
  @Volatile
  private var changed = false

  private class Rank(
    val modified: Long,
    val declared: Long,
    val at: Long,
    val ranking: GameExePicker.Ranking,
  )

  private class Name(
    val name: String,
    val at: Long,
  )

  init {
    /**
     * A missing, unreadable or invalid file yields null, leaving both maps empty.
     */
    val json =
      try {
        JSONObject(String(AtomicFile(file).readFully(), Charsets.UTF_8))
      } catch (_: Throwable) {
        null
      }
    json
      ?.optJSONObject("ranks")
      ?.let { obj ->
        for (key in obj.keys()) {
          try {
            val rank = obj.getJSONObject(key)
            val exesJson = rank.getJSONArray("exes")
            val scoresJson = rank.getJSONArray("scores")
            // Empty or mismatched arrays throw here, so the entry is skipped; rank calls first()
            // on exes and relies on this.
            require(exesJson.length() > 0 && exesJson.length() == scoresJson.length())
            val modified = rank.getLong("modified")
            // A missing declared value reads as 0, matching the default parameter of rank and
            // keepRank.
            val declared = rank.optLong("declared")
            val at = rank.getLong("at")
            ranks[key] =
              Rank(
                modified,
                declared,
                at,
                GameExePicker.Ranking(
                  exes = (0 until exesJson.length()).map { i -> File(exesJson.getString(i)) },
                  scores = (0 until scoresJson.length()).map { i -> scoresJson.getInt(i) },
                  uncertain = rank.optBoolean("uncertain"),
                ),
              )
          } catch (_: Throwable) {
            // Skip malformed entries.
          }
        }
      }
    json
      ?.optJSONObject("names")
      ?.let { obj ->
        for (key in obj.keys()) {
          try {
            val name = obj.getJSONObject(key)
            names[key] = Name(name.getString("name"), name.getLong("at"))
          } catch (_: Throwable) {
            // Skip malformed entries.
          }
        }
      }
  }

  fun rank(
    folder: File,
    declared: Long = 0L,
  ): GameExePicker.Ranking? {
    val rank = ranks[folder.path] ?: return null
    val age = System.currentTimeMillis() - rank.at
    // The ranking is served only if the folder's modification time and the declared value match.
    // The entry must also be under a week old, and a negative age from a clock set back fails too.
    // Finally, the top-ranked exe must still exist as a file.
    return rank.ranking.takeIf {
      rank.modified == folder.lastModified() &&
        rank.declared == declared &&
        age in 0..<KEEP_MS && rank.ranking.exes.first().isFile
    }
  }

  fun keepRank(
    folder: File,
    ranking: GameExePicker.Ranking,
    declared: Long = 0L,
  ) {
    // An empty ranking deletes the entry instead, so stored rankings always have a first exe;
    // changed is raised only if something was removed.
    if (ranking.exes.isEmpty()) {
      if (ranks.remove(folder.path) != null) {
        changed = true
      }
      return
    }
    ranks[folder.path] = Rank(folder.lastModified(), declared, System.currentTimeMillis(), ranking)
    changed = true
  }

  fun name(key: String): String? {
    val name = names[key] ?: return null
    val age = System.currentTimeMillis() - name.at
    return name.takeIf { age in 0..<KEEP_MS }?.name
  }

  fun keepName(
    key: String,
    name: String,
  ) {
    names[key] = Name(name, System.currentTimeMillis())
    changed = true
  }

  @Synchronized
  fun save() {
    if (!changed) {
      return
    }
    // Cleared before writing, so a keep call made during the write sets it again and the next save
    // picks that up.
    changed = false
    // Expired entries are left out of the file but stay in memory, where rank and name already
    // ignore them.
    val keepAfter = System.currentTimeMillis() - KEEP_MS
    val ranksJson = JSONObject()
    ranks.forEach { (key, rank) ->
      if (rank.at >= keepAfter) {
        ranksJson.put(
          key,
          JSONObject()
            .put("modified", rank.modified)
            .put("declared", rank.declared)
            .put("at", rank.at)
            .put("exes", JSONArray(rank.ranking.exes.map { it.path }))
            .put("scores", JSONArray(rank.ranking.scores))
            .put("uncertain", rank.ranking.uncertain),
        )
      }
    }
    val namesJson = JSONObject()
    names.forEach { (key, name) ->
      if (name.at >= keepAfter) {
        namesJson.put(key, JSONObject().put("name", name.name).put("at", name.at))
      }
    }
    val writer = AtomicFile(file)
    var output: FileOutputStream? = null
    try {
      output = writer.startWrite()
      val json = JSONObject().put("ranks", ranksJson).put("names", namesJson)
      output.write(json.toString().toByteArray(Charsets.UTF_8))
      writer.finishWrite(output)
    } catch (_: Exception) {
      output?.let(writer::failWrite)
      // On failure the partial write is discarded and changed is restored, so a later save
      // retries.
      changed = true
    }
  }

  companion object {
    const val FILE = "added-games-scan.json"
    /**
     * 7 × 24 × 60 × 60,000 = 604,800,000 ms, one week.
     */
    const val KEEP_MS = 7L * 24 * 60 * 60_000
  }
}
