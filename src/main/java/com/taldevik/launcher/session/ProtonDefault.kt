package com.taldevik.launcher.session

import android.content.Context
import com.taldevik.launcher.runtime.LinuxRuntime
import java.io.File

/**
 * Which Proton runs Windows games: the default for all games and each game's own choice. Both are
 * kept in preferences and published to the guest, where the Steam compatibility-tool mapping is
 * written from `etc/taldevik/proton-default` and `etc/taldevik/proton-games/<app id>`.
 */
object ProtonDefault {
    private const val PREFS = "protonDefault"
    private const val KEY_DEFAULT = "default"

    /** When a change takes effect. */
    enum class Outcome { LIVE, NEXT_START, NOT_RUNNABLE }

    /** A game's choice: its own Proton, or null to follow the default. */
    data class GameChoice(val protonId: String?) {
        val inherited: Boolean get() = protonId == null
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun dir(context: Context) = File(LinuxRuntime.rootDir(context), "etc/taldevik")

    /** The default Proton among [protons]: the stored one when present, else our own build, else the first. */
    fun selectedId(context: Context, protons: List<ComponentsManager.Proton>): String? {
        val stored = prefs(context).getString(KEY_DEFAULT, null)
        return protons.firstOrNull { it.id == stored }?.id
            ?: protons.firstOrNull { ComponentUpdates.follows(it) }?.id
            ?: protons.firstOrNull()?.id
    }

    fun gameChoice(context: Context, gameId: String): GameChoice =
        GameChoice(prefs(context).getString("game.$gameId", null))

    /** The Proton the game runs with: its own when still installed, else the default. */
    fun gameSelectedId(context: Context, gameId: String, protons: List<ComponentsManager.Proton>): String? =
        gameChoice(context, gameId).protonId?.takeIf { id -> protons.any { it.id == id } }
            ?: selectedId(context, protons)

    /** Makes [proton] the default. */
    fun request(context: Context, proton: ComponentsManager.Proton): Outcome {
        if (!ComponentsManager.isProtonTree(proton.dir)) return Outcome.NOT_RUNNABLE
        prefs(context).edit().putString(KEY_DEFAULT, proton.id).commit()
        publish(File(dir(context), "proton-default"), proton.name)
        return if (SessionState.running) Outcome.NEXT_START else Outcome.LIVE
    }

    /** Gives the game [gameId] its own [proton], or with null makes it follow the default. */
    fun requestGame(context: Context, gameId: String, proton: ComponentsManager.Proton?): Outcome {
        if (proton != null && !ComponentsManager.isProtonTree(proton.dir)) return Outcome.NOT_RUNNABLE
        val edit = prefs(context).edit()
        if (proton == null) edit.remove("game.$gameId") else edit.putString("game.$gameId", proton.id)
        edit.commit()
        val file = File(dir(context), "proton-games/$gameId")
        if (proton == null) file.delete() else publish(file, proton.name)
        val running = SessionState.running && SessionState.gameId == gameId
        return if (running) Outcome.NEXT_START else Outcome.LIVE
    }

    private fun publish(file: File, name: String) {
        file.parentFile?.mkdirs()
        file.writeText(name + "\n")
    }
}
