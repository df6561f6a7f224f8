package com.taldevik.launcher.frontend

import android.content.Context
import java.io.File

/** Builds and caches the cross-game track list that [SoundtrackCollections] reads: one hit per
 *  soundtrack track of every game with game files. Invalidated by a key over each game's dirs, art and
 *  a path+size+mtime fingerprint of its track files, so adding a track or swapping a cover rebuilds it. */
object SoundtrackIndex {
    class Hit(val ref: SoundtrackCollections.TrackRef, val game: Library.SteamGame)

    private var cacheKey = ""
    private var cache: List<Hit> = emptyList()

    // Cheap freshness key over a game dir: path, length and mtime of each track, not content.
    private fun fingerprint(dir: File?): Long {
        if (dir == null) return 0L
        // Order-dependent 31-multiplier mix; overflow just wraps. A null dir gives 0, and a dir
        // with no audio files gives 17.
        var acc = 17L
        for (f in Soundtrack.audioFiles(dir)) {
            acc = acc * 31 + f.path.hashCode()
            acc = acc * 31 + f.length()
            acc = acc * 31 + f.lastModified()
        }
        return acc
    }

    // An unchanged key returns the cached hits without touching the albums.
    fun build(context: Context, games: List<Library.SteamGame>): List<Hit> {
        // Games without game files appear neither in the key nor in the index.
        val candidates = games.filter { it.gameFiles != null }
        val key = candidates.joinToString("|") {
            "${it.appId}:${it.gameFiles?.path}:${it.art?.path}:${fingerprint(it.gameFiles)}"
        }
        // The key is built outside the lock and fingerprints every game's files, so even a cache
        // hit costs a scan of each game dir.
        synchronized(this) { if (key == cacheKey) return cache }
        // Built outside the lock. Two callers with the same new key may both build, and the last
        // one to store wins.
        val built = candidates.flatMap { g ->
            val gameFiles = g.gameFiles ?: return@flatMap emptyList<Hit>()
            val album = Soundtrack.load(context, gameFiles, g.art)
            // the game's own art wins, else the album's cover
            val cover = g.art?.path ?: album.cover?.path.orEmpty()
            album.tracks.map {
                Hit(
                    SoundtrackCollections.TrackRef(
                        it.file.path, it.title, it.artist.ifBlank { album.artist }, g.name, it.durationMs, cover,
                    ),
                    g,
                )
            }
        }
        synchronized(this) { cacheKey = key; cache = built }
        return built
    }

    /** The tracks of [games] whose title, artist or album holds [query] (any letter case). */
    fun search(context: Context, games: List<Library.SteamGame>, source: String, query: String): List<Hit> {
        val q = query.trim().lowercase()
        if (q.isEmpty()) return emptyList()
        return build(context, games).filter { hit ->
            hit.ref.title.lowercase().contains(q) || hit.ref.artist.lowercase().contains(q) ||
                hit.ref.album.lowercase().contains(q)
        }
    }
}
