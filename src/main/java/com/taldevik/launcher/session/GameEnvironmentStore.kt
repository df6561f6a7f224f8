package com.taldevik.launcher.session

import android.content.Context
import com.taldevik.launcher.core.GameEnvironment
import com.taldevik.launcher.runtime.LinuxRuntime
import org.json.JSONObject
import java.io.File
import java.io.IOException

/**
 * Keeps the [GameEnvironment.Config] in the app's files and publishes it into the guest, where the
 * game launch wrapper reads it: `etc/taldevik/environment` holds the default profile's variables,
 * `etc/taldevik/games/<scope>.env` each game's own, and `etc/taldevik/game-cpus` the cores games
 * run on.
 */
object GameEnvironmentStore {
    private const val FILE = "game-environment.json"
    private val lock = Any()

    private fun file(context: Context) = File(context.filesDir, FILE)

    /** The stored config; an absent file is the empty config. A damaged file throws. */
    fun read(context: Context): GameEnvironment.Config = synchronized(lock) {
        val f = file(context)
        if (!f.isFile) return GameEnvironment.Config()
        val root = JSONObject(f.readText())
        GameEnvironment.Config(
            defaults = root.optJSONObject("defaults")?.strings().orEmpty(),
            games = root.optJSONObject("games")?.let { games ->
                games.keys().asSequence()
                    .filter(GameEnvironment::validScope)
                    .associateWith { games.optJSONObject(it)?.strings().orEmpty() }
            }.orEmpty(),
        )
    }

    /** Stores [config], replacing the file in one step. */
    fun save(context: Context, config: GameEnvironment.Config) = synchronized(lock) {
        val root = JSONObject()
            .put("defaults", JSONObject(config.defaults))
            .put("games", JSONObject().also { games ->
                config.games.forEach { (scope, values) -> games.put(scope, JSONObject(values)) }
            })
        val f = file(context)
        val tmp = File(f.path + ".tmp")
        tmp.writeText(root.toString())
        if (!tmp.renameTo(f)) throw IOException("could not replace ${f.path}")
    }

    /** Sets [name] to [value] for the game under [scope]; returns whether that changed anything. */
    fun setDefault(context: Context, scope: String, name: String, value: String): Boolean =
        setGameValue(context, scope, name, value)

    fun setGameNoSteam(context: Context, scope: String, on: Boolean) {
        setGameValue(context, scope, GameEnvironment.NO_STEAM, if (on) "1" else null)
    }

    fun setGameFexPreset(context: Context, scope: String, preset: String?) {
        setGameValue(context, scope, GameEnvironment.FEX_PRESET, preset?.ifBlank { null })
    }

    fun setGameDirectController(context: Context, scope: String, on: Boolean) {
        setGameValue(context, scope, GameEnvironment.DIRECT_CONTROLLER, if (on) "1" else null)
    }

    /** Sets or (for null) removes one game value, saves and publishes when it changed. */
    private fun setGameValue(context: Context, scope: String, name: String, value: String?): Boolean {
        require(GameEnvironment.validScope(scope)) { "invalid scope" }
        val changed = synchronized(lock) {
            val config = read(context)
            val game = config.games[scope].orEmpty()
            if (game[name] == value) return@synchronized false
            val next = if (value == null) game - name else game + (name to value)
            val games = if (next.isEmpty()) config.games - scope else config.games + (scope to next)
            save(context, config.copy(games = games))
            true
        }
        if (changed) publish(context)
        return changed
    }

    /**
     * Writes the environment files into the guest. [enabled] is whether game diagnostics are on
     * for new game processes.
     */
    fun publish(context: Context, enabled: Boolean = SessionPrefs.gameDebugLogsEffective(context)) {
        val config = read(context)
        val dir = File(LinuxRuntime.rootDir(context), "etc/taldevik")
        val defaults = LinkedHashMap(config.defaults)
        defaults["TALDEVIK_GAME_LOGS"] = if (enabled) "1" else "0"
        defaults["FEX_PRESET"] = SessionPrefs.fexPreset(context)
        if (SessionPrefs.forceSsbs(context)) defaults["TALDEVIK_FORCE_SSBS"] = "1"
        writeEnv(File(dir, "environment"), defaults)
        val games = File(dir, "games").apply { mkdirs() }
        games.listFiles { f -> f.name.endsWith(".env") }?.forEach { f ->
            if (f.name.removeSuffix(".env") !in config.games) f.delete()
        }
        config.games.forEach { (scope, values) ->
            val env = LinkedHashMap(values)
            SessionPrefs.gameTextureFiltering(context, scope).let { filtering ->
                filtering.anisotropy?.let { env["TALDEVIK_ANISOTROPY"] = it.toString() }
                filtering.lodBias?.let { env["TALDEVIK_LOD_BIAS"] = it }
            }
            writeEnv(File(games, "$scope.env"), env)
        }
        publishGameCores(context)
    }

    /** Writes the cores games are pinned to; an empty list removes the pin. */
    fun publishGameCores(context: Context) {
        val f = File(LinuxRuntime.rootDir(context), "etc/taldevik/game-cpus")
        val cpus = SessionPrefs.gameCpus(context).trim()
        if (cpus.isEmpty()) {
            f.delete()
            return
        }
        f.parentFile?.mkdirs()
        f.writeText(cpus + "\n")
    }

    private fun writeEnv(f: File, values: Map<String, String>) {
        f.parentFile?.mkdirs()
        val text = values.entries.joinToString("") { (k, v) -> "$k=${quote(v)}\n" }
        val tmp = File(f.path + ".tmp")
        tmp.writeText(text)
        if (!tmp.renameTo(f)) throw IOException("could not replace ${f.path}")
    }

    /** Single-quoted for a POSIX shell. */
    private fun quote(v: String) = "'" + v.replace("'", "'\\''") + "'"

    private fun JSONObject.strings(): Map<String, String> =
        keys().asSequence().associateWith { optString(it) }
}
