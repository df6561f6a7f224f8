package com.taldevik.launcher.session

import android.content.Context
import com.taldevik.launcher.core.GameEnvironment
import com.taldevik.launcher.core.GameResolution
import com.taldevik.launcher.frontend.AddedGames
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.runtime.BattleNet
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.epic.EpicClient
import java.util.concurrent.ConcurrentHashMap

/**
 * Builds the commands that start library titles without Steam, resolves their environment
 * scopes, and remembers their display names.
 */
object NoSteamLaunch {
    // Programs a no-Steam launch runs.
    const val PROTON_RUN = "/usr/local/bin/taldevik-proton-run"
    const val BATTLENET = "/usr/local/bin/taldevik-battlenet"
    const val EPIC = "/usr/local/bin/taldevik-epic"

    /** Display names of commands started in this process, keyed by their `--app` or `launch`
     * argument. */
    val names = ConcurrentHashMap<String, String>()

    /** The environment scope for a library entry, or null when it has none. */
    fun scope(
        game: Library.SteamGame,
    ): String? {
        val raw =
            when {
                // Launcher entries use one fixed scope each, whatever the title.
                game.library == "epic-launcher" -> EpicClient.shortcutAppId.toString()
                game.library == "battlenet-launcher" -> "2596113170"
                // Added entries use their profile key even when appId is not positive.
                game.library == "added" || game.appId > 0 -> game.profileKey
                else -> null
            }
        // An empty or invalid scope becomes null, so no store lookup ever uses an empty key.
        return raw?.takeIf { it.isNotEmpty() && GameEnvironment.validScope(it) }
    }

    /** Per-game "don't start Steam" from a config. */
    fun enabled(
        config: GameEnvironment.Config,
        game: Library.SteamGame,
    ): Boolean = scope(game)?.let { GameEnvironment.gameNoSteam(config, it) } == true

    /** As [enabled], reading the environment store; false when that fails. */
    fun enabled(
        context: Context,
        game: Library.SteamGame,
    ): Boolean {
        // With no scope, this returns false without reading the store.
        val scope = scope(game) ?: return false
        // A failed read counts as "no-Steam off".
        return runCatching { enabled(GameEnvironmentStore.read(context), game) }.getOrDefault(false)
    }

    /** As [enabled], for a raw app id. */
    fun enabled(
        context: Context,
        appId: Long,
    ): Boolean =
        runCatching {
            // Masking to the low 32 bits makes a sign-extended id give the same key as its
            // unsigned form. For example, -1 becomes "4294967295".
            GameEnvironment.gameNoSteam(GameEnvironmentStore.read(context), (appId and 0xFFFFFFFFL).toString())
        }.getOrDefault(false)

    /** The environment scope of a command, recovered from its argv. [battleNetTitle] maps the
     * argument after `launch` to a title's scope. */
    fun scopeOf(
        program: String?,
        args: List<String>,
        battleNetTitle: (String) -> String? = { null },
    ): String? {
        val raw =
            when (program) {
                // indexOf gives -1 when "--app" is absent, so the index becomes 0 and would pick
                // the first argument; the takeIf drops that case. For ["--dir", "x"] it would
                // otherwise return "--dir".
                PROTON_RUN -> args.getOrNull(args.indexOf("--app") + 1)?.takeIf { "--app" in args }
                EPIC -> EpicClient.shortcutAppId.toString()
                BATTLENET -> {
                    val uid = args.getOrNull(args.indexOf("launch") + 1)
                    // The same guard as for "--app". A trailing "launch" with nothing after it
                    // yields a null uid.
                    if (uid != null && "launch" in args) {
                        // A code with no matching title falls back to the shared Battle.net scope
                        // instead of none.
                        battleNetTitle(uid) ?: "2596113170"
                    } else {
                        "2596113170"
                    }
                }
                else -> null
            }
        return raw?.takeIf { it.isNotEmpty() && GameEnvironment.validScope(it) }
    }

    /** The settings scope of the added Battle.net title whose code is [code], or null. */
    fun battleNetTitleScope(
        context: Context,
        code: String,
    ): String? =
        AddedGames
            .scan(context)
            .firstOrNull { game ->
                game.source == Store.BATTLENET.id && game.storeId?.let { BattleNet.title(it) }?.code == code
            }?.let { settingsId(it).toString() }

    /**
     * The resolution for a scope's assigned resolution choice, resolved against [output].
     * Null when there is no scope or no choice.
     */
    fun resolution(
        config: GameEnvironment.Config,
        scope: String?,
        output: Pair<Int, Int>,
    ): Pair<Int, Int>? {
        val width = scope?.let { GameEnvironment.gameResolution(config, it) } ?: return null
        return GameResolution.resolve(width, output)
    }

    /**
     * Added Battle.net titles launch through the Battle.net program by code, so they never need
     * the added game's files.
     */
    private fun viaBattleNet(game: Library.SteamGame): Boolean = game.library == "added" && game.source == Store.BATTLENET.id

    /** Whether [command] needs the added game behind [game]. */
    fun needsAddedGame(game: Library.SteamGame): Boolean = game.library == "added" && !viaBattleNet(game)

    class Command(
        val program: String,
        val args: List<String>,
        val name: String,
    )

    /** The command that starts [game] without Steam, or null when there is none. */
    fun command(
        game: Library.SteamGame,
        added: AddedGames.Game?,
    ): Command? {
        // Epic entries are checked first and run the launcher itself, ignoring appId.
        if (game.library == "epic-launcher") return Command(EPIC, listOf("run"), game.name)
        if (viaBattleNet(game)) {
            // A Battle.net title launches by its product code; without one there is no command.
            val code = game.storeId?.let { BattleNet.title(it) }?.code ?: return null
            return Command(BATTLENET, listOf("launch", code), game.name)
        }
        if (game.library == "added") {
            // An added entry whose game could not be found gets no command.
            val added = added ?: return null
            // Prefer the Steam app id when the added game has one.
            val steamAppId = added.steamAppId
            return if (steamAppId != null) {
                Command(PROTON_RUN, listOf("--app", "$steamAppId"), added.name)
            } else {
                addedCommand(added)
            }
        }
        // Any other entry needs a positive Steam app id; otherwise there is no command.
        if (game.appId > 0) return Command(PROTON_RUN, listOf("--app", "${game.appId}"), game.name)
        return null
    }

    /** Runs the added game's executable in its own directory; launch options, when set, are
     * passed with `--options`, and the executable follows `--`. */
    fun addedCommand(game: AddedGames.Game): Command {
        // Empty options drop the whole "--options" pair rather than passing an empty value.
        val options =
            if (game.launchOptions.isEmpty()) emptyList() else listOf("--options", game.launchOptions)
        return Command(
            PROTON_RUN,
            listOf(
                "--app",
                "${game.appId and 0xFFFFFFFFL}",
                "--dir",
                game.guestDir,
            ) + options + listOf("--", game.guestExe),
            game.name,
        )
    }

    /** The id that addresses an added game's settings: its Steam app id when it has one,
     * otherwise its own app id, as an unsigned 32-bit value. */
    fun settingsId(game: AddedGames.Game): Long = (game.steamAppId ?: game.appId).toLong() and 0xFFFFFFFFL

    /**
     * The added game behind a library entry: first resolved from its game files alone, then
     * by a full scan, matching on [settingsId].
     */
    fun addedGame(
        context: Context,
        game: Library.SteamGame,
    ): AddedGames.Game? {
        // Masked the same way as settingsId, so the comparisons below match.
        val uid = game.appId.toLong() and 0xFFFFFFFFL
        val resolved = game.gameFiles?.path?.let { AddedGames.single(context, it, true) }
        // A lookup by path alone may find a different game. It is accepted only when its settings
        // id matches; otherwise the full scan decides.
        if (resolved != null && settingsId(resolved) == uid) return resolved
        return AddedGames.scan(context).firstOrNull { settingsId(it) == uid }
    }

    /** The display name for a command, if it was remembered here. */
    fun nameFor(
        program: String?,
        args: List<String>,
    ): String? =
        when (program) {
            // Only titles passed to remember have a name here; other app ids give null.
            PROTON_RUN -> args.getOrNull(args.indexOf("--app") + 1)?.takeIf { "--app" in args }?.let { names[it] }
            EPIC -> "Epic Games Launcher"
            BATTLENET -> args.getOrNull(args.indexOf("launch") + 1)?.takeIf { "launch" in args }?.let { names[it] }
                ?: Store.BATTLENET.label
            else -> null
        }

    /** Record [command] so its window gets a title. */
    fun remember(command: Command) {
        if (command.program == PROTON_RUN) {
            // Keyed by the value after "--app", the same key nameFor reads.
            command.args.getOrNull(command.args.indexOf("--app") + 1)?.let { names[it] = command.name }
        }
        if (command.program == BATTLENET) {
            // Keyed by the argument after `launch`.
            command.args.getOrNull(command.args.indexOf("launch") + 1)?.takeIf { "launch" in command.args }
                ?.let { names[it] = command.name }
        }
    }
}
