package com.taldevik.launcher.session

import android.content.Context
import android.util.Log
import com.taldevik.launcher.runtime.LinuxRuntime
import java.io.File

// Preference accessors for display resolution, FEX and Steam client settings, boot movies,
// the startup session and added games with their per-folder settings.
object SessionPrefs {
    private const val KEY_ADDED_DIR = "addedGamesDir"
    private const val KEY_ADDED_DIRS = "addedGamesDirs"
    private const val KEY_GAME_FOLDER_BINDS = "gameFolderBinds"
    private const val KEY_GAMES_FOLDERS_MIGRATED = "gamesFoldersMigrated"
    private const val KEY_RESOLUTION = "displayResolution"
    private const val KEY_RESOLUTION_PORTRAIT = "displayResolution.portrait"
    private const val KEY_SESSION = "startupSession"
    private const val KEY_RUN_STEAM = "runSteamAtStartup"
    private const val KEY_BOOT_MOVIE = "bootMovie"
    private const val KEY_BOOT_MOVIE_SOUND = "bootMovieSound"
    private const val KEY_BOOT_MOVIE_VOLUME = "bootMovieVolume"
    private const val KEY_BOOT_MOVIE_SECONDS = "bootMovieSeconds"
    private const val KEY_BOOT_MOVIE_SKIP = "skipBootMovie"
    private const val KEY_BOOT_MOVIE_APPLY_NEXT = "bootMovieApplyNext"
    private const val KEY_BOOT_MOVIE_STEAM_SEEN = "bootMovieSteamSeen"
    private const val KEY_BOOT_MOVIE_SHUFFLE = "bootMovieShuffle"

    fun setResolutionChoice(
        context: Context,
        mode: String,
        choice: String,
        portrait: Boolean = false,
    ) {
        val linkChoice = if (portrait) "link/landscape" else "link/portrait"
        val normalized =
            when {
                choice == linkChoice -> choice
                choice == "screen" ||
                    SessionDisplay.isFollow(choice) ||
                    SessionDisplay.presetHeight(choice) != null -> choice
                else -> {
                    val (width, height) =
                        (if (portrait) parseOrientedResolution(choice) else parseResolution(choice))
                            ?: throw IllegalArgumentException("Invalid resolution")
                    "$width$height"
                }
            }
        val panel = SessionDisplay.panelSize(context)
        val storedLandscape = resolutionStored(context, mode, panel, portrait = false)
        val storedPortrait = resolutionStored(context, mode, panel, portrait = true)
        val editor = prefs(context).edit()
        // Picking the link choice while the other orientation links back would leave both linked,
        // so the other orientation gets its effective value written out first.
        if (normalized == linkChoice &&
            SessionDisplay.isLink(if (portrait) storedLandscape else storedPortrait)
        ) {
            val effOther = SessionDisplay.effectiveChoice(storedLandscape, storedPortrait, !portrait)
            editor.putString(if (portrait) "$KEY_RESOLUTION.$mode" else "$KEY_RESOLUTION_PORTRAIT.$mode", effOther)
        }
        editor.putString(if (portrait) "$KEY_RESOLUTION_PORTRAIT.$mode" else "$KEY_RESOLUTION.$mode", normalized).apply()
    }

    fun fexPreset(context: Context): String =
        prefs(context).getString("fexPreset", "PERFORMANCE_TSO") ?: "PERFORMANCE_TSO"

    fun forceSsbs(context: Context): Boolean = prefs(context).getBoolean("", false)

    fun setForceSsbs(
        context: Context,
        on: Boolean,
    ) {
        prefs(context).edit().putBoolean("", on).apply()
        runCatching { GameEnvironmentStore.publish(context) }
            .onFailure { Log.e("GameEnvironment", "Could not update game environment", it) }
    }

    fun setFexPreset(
        context: Context,
        id: String,
    ) {
        prefs(context).edit().putString("fexPreset", id).apply()
        runCatching { GameEnvironmentStore.publish(context) }
            .onFailure { Log.e("GameEnvironment", "Could not update game environment", it) }
    }

    fun steamClientArch(context: Context): String = prefs(context).getString("steamClientArch", null) ?: ""

    fun setSteamClientArch(
        context: Context,
        id: String,
    ) {
        prefs(context).edit().putString("steamClientArch", id).apply()
    }

    // The running session's arch wins over the stored one.
    fun activeSteamClientArch(context: Context): String {
        val live = SessionState.steamClientArch?.takeIf { SessionState.running }
        return live ?: steamClientArch(context)
    }

    fun activeSteamRoot(context: Context): File = steamRoot(context, activeSteamClientArch(context))

    fun steamRoot(
        context: Context,
        arch: String,
    ): File =
        File(
            LinuxRuntime.rootDir(context),
            if (arch == "") "root/.taldevik-x64/.local/share/Steam" else "root/.local/share/Steam",
        )

    fun bootMovie(context: Context): String = prefs(context).getString(KEY_BOOT_MOVIE, "") ?: ""

    fun setBootMovie(
        context: Context,
        id: String,
    ) {
        prefs(context).edit().putString(KEY_BOOT_MOVIE, id).apply()
    }

    // Boot movie playback: sound on by default, volume as a percentage clamped to 0..100.
    fun bootMovieSound(context: Context): Boolean = prefs(context).getBoolean(KEY_BOOT_MOVIE_SOUND, true)

    fun setBootMovieSound(
        context: Context,
        on: Boolean,
    ) {
        prefs(context).edit().putBoolean(KEY_BOOT_MOVIE_SOUND, on).apply()
    }

    fun bootMovieVolume(context: Context): Int = prefs(context).getInt(KEY_BOOT_MOVIE_VOLUME, 100).coerceIn(0, 100)

    fun setBootMovieVolume(
        context: Context,
        percent: Int,
    ) {
        prefs(context).edit().putInt(KEY_BOOT_MOVIE_VOLUME, percent.coerceIn(0, 100)).apply()
    }

    fun bootMovieSeconds(context: Context): Int =
        prefs(context).getInt(KEY_BOOT_MOVIE_SECONDS, 0).coerceAtLeast(0)

    fun setBootMovieSeconds(
        context: Context,
        seconds: Int,
    ) {
        prefs(context).edit().putInt(KEY_BOOT_MOVIE_SECONDS, seconds.coerceAtLeast(0)).apply()
    }

    fun skipBootMovie(context: Context): Boolean = prefs(context).getBoolean(KEY_BOOT_MOVIE_SKIP, false)

    fun setSkipBootMovie(
        context: Context,
        on: Boolean,
    ) {
        prefs(context).edit().putBoolean(KEY_BOOT_MOVIE_SKIP, on).apply()
        // Changing the skip setting also flags the boot movie change to apply next.
        setBootMovieApplyNext(context, true)
    }

    fun bootMovieApplyNext(context: Context): Boolean = prefs(context).getBoolean(KEY_BOOT_MOVIE_APPLY_NEXT, false)

    fun setBootMovieApplyNext(
        context: Context,
        on: Boolean,
    ) {
        prefs(context).edit().putBoolean(KEY_BOOT_MOVIE_APPLY_NEXT, on).apply()
    }

    fun bootMovieSteamSeen(context: Context): String? = prefs(context).getString(KEY_BOOT_MOVIE_STEAM_SEEN, null)

    fun setBootMovieSteamSeen(
        context: Context,
        path: String,
    ) {
        prefs(context).edit().putString(KEY_BOOT_MOVIE_STEAM_SEEN, path).apply()
    }

    fun bootMovieShuffle(context: Context): Boolean = prefs(context).getBoolean(KEY_BOOT_MOVIE_SHUFFLE, false)

    fun setBootMovieShuffle(
        context: Context,
        on: Boolean,
    ) {
        prefs(context).edit().putBoolean(KEY_BOOT_MOVIE_SHUFFLE, on).apply()
    }

    // Stored per config path; null when nothing has been stored for this config yet.
    fun bootMovieShuffleSeen(
        context: Context,
        config: File,
    ): Boolean? {
        val key = "bootMovieShuffleSeen:" + config.path
        val pref = prefs(context)
        return if (pref.contains(key)) pref.getBoolean(key, false) else null
    }

    fun setBootMovieShuffleSeen(
        context: Context,
        config: File,
        on: Boolean,
    ) {
        prefs(context).edit().putBoolean("bootMovieShuffleSeen:" + config.path, on).apply()
    }

    fun bootMovieCustomName(context: Context): String? = prefs(context).getString("bootMovieCustomName", null)

    // A null name removes the stored one.
    fun setBootMovieCustomName(
        context: Context,
        name: String?,
    ) {
        prefs(context).edit().also { editor ->
            if (name == null) editor.remove("bootMovieCustomName") else editor.putString("bootMovieCustomName", name)
        }.apply()
    }

    // Falls back to the legacy runSteamAtStartup flag when no session has been chosen.
    fun startupSession(context: Context): String {
        val p = prefs(context)
        return p.getString(KEY_SESSION, null) ?: if (p.getBoolean(KEY_RUN_STEAM, false)) "steam" else ""
    }

    fun setStartupSession(
        context: Context,
        id: String,
    ) {
        prefs(context).edit().putString(KEY_SESSION, id).remove(KEY_RUN_STEAM).apply()
    }

    // Stored newline-separated; the older single-folder key is read when the list is absent.
    fun addedGamesDirs(context: Context): List<String> {
        val p = prefs(context)
        val list = p.getString(KEY_ADDED_DIRS, null)
        if (list != null) return list.split('\n').filter { it.isNotEmpty() }
        val legacy = p.getString(KEY_ADDED_DIR, "").orEmpty()
        return if (legacy.isEmpty()) emptyList() else listOf(legacy)
    }

    fun setAddedGamesDirs(
        context: Context,
        dirs: List<String>,
    ) {
        prefs(context)
            .edit()
            .putString(KEY_ADDED_DIRS, dirs.distinct().joinToString("\n"))
            .remove(KEY_ADDED_DIR)
            .apply()
    }

    // Folder to mountpoint pairs, one "folder\tmountpoint" entry per line.
    fun gameFolderBinds(context: Context): List<Pair<String, String>> =
        (prefs(context).getString(KEY_GAME_FOLDER_BINDS, "") ?: "").split('\n').mapNotNull { entry ->
            val parts = entry.split('\t')
            if (parts.size == 2 && parts[0].isNotEmpty() && parts[1].isNotEmpty()) parts[0] to parts[1] else null
        }

    fun setGameFolderBinds(
        context: Context,
        binds: List<Pair<String, String>>,
    ) {
        // The first bind for each folder wins.
        prefs(context)
            .edit()
            .putString(KEY_GAME_FOLDER_BINDS, binds.distinctBy { it.first }.joinToString("\n") { "${it.first}\t${it.second}" })
            .apply()
    }

    fun gamesFoldersMigrated(context: Context): Boolean = prefs(context).getBoolean(KEY_GAMES_FOLDERS_MIGRATED, false)

    fun setGamesFoldersMigrated(context: Context) = prefs(context).edit().putBoolean(KEY_GAMES_FOLDERS_MIGRATED, true).apply()

    // Folder paths the user removed from the library, stored newline-separated.
    private const val KEY_REMOVED_GAMES = "removedAddedGames"

    private val addedGameLock = Any()

    fun removedAddedGames(context: Context): List<String> =
        (prefs(context).getString(KEY_REMOVED_GAMES, "") ?: "").split('\n').filter { it.isNotEmpty() }

    fun setAddedGameRemoved(
        context: Context,
        folderPath: String,
        removed: Boolean,
    ) {
        synchronized(addedGameLock) {
            val next =
                removedAddedGames(context).filter { it != folderPath } +
                    listOfNotNull(folderPath.takeIf { removed })
            prefs(context).edit().putString(KEY_REMOVED_GAMES, next.joinToString("\n")).apply()
        }
    }

    // Per-folder overrides, keyed by the folder path.
    fun addedGameName(
        context: Context,
        folderPath: String,
    ): String = prefs(context).getString("addedName:$folderPath", "") ?: ""

    fun setAddedGameName(
        context: Context,
        folderPath: String,
        name: String,
    ) {
        prefs(context).edit().putString("addedName:$folderPath", name.trim()).apply()
    }

    fun addedGameStartIn(
        context: Context,
        folderPath: String,
    ): String = prefs(context).getString("addedStartIn:$folderPath", "") ?: ""

    fun setAddedGameStartIn(
        context: Context,
        folderPath: String,
        guestDir: String,
    ) {
        prefs(context).edit().putString("addedStartIn:$folderPath", guestDir.trim()).apply()
    }

    fun addedGameLaunch(
        context: Context,
        folderPath: String,
    ): String = prefs(context).getString("addedLaunch:$folderPath", "") ?: ""

    fun setAddedGameLaunch(
        context: Context,
        folderPath: String,
        options: String,
    ) {
        prefs(context).edit().putString("addedLaunch:$folderPath", options.trim()).apply()
    }

    fun addedGameAdopted(
        context: Context,
        folderPath: String,
        field: String,
    ): String? = prefs(context).getString("addedAdopted:$field:$folderPath", null)

    fun setAddedGameAdopted(
        context: Context,
        folderPath: String,
        field: String,
        value: String,
    ) {
        prefs(context).edit().putString("addedAdopted:$field:$folderPath", value).apply()
    }

    fun addedGameArtSource(
        context: Context,
        folderPath: String,
        slot: String,
    ): String = prefs(context).getString("addedArt:$slot:$folderPath", "") ?: ""

    fun setAddedGameArtSource(
        context: Context,
        folderPath: String,
        slot: String,
        source: String,
    ) {
        prefs(context).edit().putString("addedArt:$slot:$folderPath", source).apply()
    }

    fun addedGamesArt(context: Context): Boolean = prefs(context).getBoolean("addedGamesArt", true)

    fun setAddedGamesArt(
        context: Context,
        on: Boolean,
    ) {
        prefs(context).edit().putBoolean("addedGamesArt", on).apply()
    }

    fun addedGameExe(
        context: Context,
        folderPath: String,
    ): String = prefs(context).getString("addedExe:$folderPath", "") ?: ""

    fun setAddedGameExe(
        context: Context,
        folderPath: String,
        path: String,
    ) {
        synchronized(addedGameLock) {
            prefs(context).edit().putString("addedExe:$folderPath", path).apply()
        }
    }

    fun addedGameExeSeen(
        context: Context,
        folderPath: String,
    ): Int = prefs(context).getInt("addedExeSeen:$folderPath", 0)

}
