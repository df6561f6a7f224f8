package com.taldevik.launcher.runtime

import android.content.Context

/**
 * Per-[key] attempt cap for runtime self-heal. Every attempt is counted, not
 * only successful ones, so a persistently failing version cannot re-download
 * forever: it is retried at most [MAX_ATTEMPTS] times per release.
 */
object RuntimeAutoUpdate {
  private const val PREFS = "runtime-auto-update"

  /** Attempts tolerated per advertised release. */
  const val MAX_ATTEMPTS = 3

  /**
   * Minimum gap between retries after a failure, so a store that always fails
   * cannot burn through all [MAX_ATTEMPTS] attempts in seconds.
   */
  const val RETRY_MS = 10 * 60 * 1000L

  /**
   * Whether an auto-update should run for a server advertising [release]
   * against installed [installed] after [attempts] prior failures, the most
   * recent of which was at [lastAt] (epoch millis):
   *  - never when there is no installed runtime or advertised release, or the
   *    advertised release is already installed;
   *  - at most [MAX_ATTEMPTS] tries per advertised [release];
   *  - after a failure, no retry is due again until [RETRY_MS] has elapsed.
   */
  fun due(
    installed: String?,
    release: String?,
    attempts: Int,
    lastAt: Long = 0,
    now: Long = lastAt + RETRY_MS,
  ): Boolean =
    installed != null &&
      !release.isNullOrEmpty() &&
      release != installed &&
      attempts < MAX_ATTEMPTS &&
      // attempts == 0 is the first try — never wait. With failures behind us,
      // require the backoff window to have elapsed (a negative elapsed value —
      // a clock step back — does not block).
      (attempts == 0 || now - lastAt !in 0..<RETRY_MS)

  /** Marker key, namespaced by app versionCode so it never travels across upgrades. */
  fun key(appVersion: Int, release: String): String = "$appVersion:$release"

  /**
   * Atomically counts one attempt against [installed]/[release] and reports
   * whether it is [due] now. Safe to call concurrently: a racing caller that
   * loses simply finds the new marker and stands down. Markers stored under a
   * different app versionCode are dropped so the file cannot grow without
   * bound; the timestamp keys go with their counts.
   */
  fun claim(
    context: Context,
    installed: String?,
    release: String?,
    now: Long = System.currentTimeMillis(),
  ): Boolean {
    if (release.isNullOrEmpty()) return false
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    // Keys look like "17:1.2", with the time under "17:1.2@at"; the prefix filtered below
    // must match the versionCode used here.
    @Suppress("DEPRECATION")
    val appVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionCode
    val key = key(appVersion, release)
    return synchronized(this) {
      val attempts = prefs.getInt(key, 0)
      val lastAt = prefs.getLong("$key@at", 0L)
      // Returning here writes nothing, so a declined claim never counts as an attempt.
      if (!due(installed, release, attempts, lastAt, now)) return false
      val editor = prefs.edit()
      // Drops every marker outside the current versionCode namespace; "@at" keys share their
      // count's prefix, so both survive or go together.
      prefs.all.keys.filterNot { it.startsWith("$appVersion:") }.forEach { editor.remove(it) }
      // The count is bumped before the update runs, so failures count too; apply() updates memory
      // at once, so a racing caller sees it.
      editor.putInt(key, attempts + 1).putLong("$key@at", now).apply()
      true
    }
  }
}
