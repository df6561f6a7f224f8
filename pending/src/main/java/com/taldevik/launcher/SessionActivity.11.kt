package com.taldevik.launcher

import android.os.Handler
import android.os.Looper
import android.view.SurfaceHolder
import android.widget.Toast
import androidx.activity.ComponentActivity
import com.taldevik.launcher.frontend.LibraryCache
import com.taldevik.launcher.session.ComponentsManager
import com.taldevik.launcher.session.GameEnvironmentStore
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.session.xr.XrMenuHost
import com.taldevik.launcher.ui.AgentPetHost
import com.taldevik.launcher.wayland.WaylandCompositor

class SessionActivity : ComponentActivity(), SurfaceHolder.Callback, AgentPetHost, XrMenuHost {

    /** Main-thread handoff for work finished on the drawer background threads. */
    private val uiHandler = Handler(Looper.getMainLooper())

    companion object

    /** Applies a component choice from the drawer for one proton: cancels a queued swap when the
     *  current file is picked again, restores the original file for "orig:" choices and swaps
     *  otherwise. Meant to run off the UI thread; the result is shown as a toast. */
    private fun runDrawerComponentSwap(comp: String, fileName: String, protonId: String) {
        val msg = try {
            val snapshot = ComponentsManager.snapshot(this)
            val queued = snapshot.protons.firstOrNull { it.proton.id == protonId }
                ?.components?.get(comp)?.queued
            val activeFile = snapshot.protons.firstOrNull { it.proton.id == protonId }
                ?.components?.get(comp)?.activeFile
            val originalVersion = snapshot.protons.firstOrNull { it.proton.id == protonId }
                ?.proton?.version?.let { ComponentsManager.safeName(it) }
            // With no active file the original counts as current, so picking its "orig:" entry
            // again while a swap is queued cancels that swap rather than queueing a restore.
            val current = activeFile ?: "orig:$originalVersion"
            // Re-picking the current file cancels only when something is queued; with nothing
            // queued the choice falls through to restore or swap.
            if (queued != null && fileName == current) {
                ComponentsManager.cancelQueued(this, protonId, comp)
                getString(R.string.comp_swap_cancelled)
            } else if (fileName.startsWith("orig:")) {
                ComponentsManager.restore(this, protonId, comp, fileName.removePrefix("orig:"))
            } else {
                ComponentsManager.swap(this, protonId, fileName)
            }
        } catch (th: Throwable) {
            // Any Throwable becomes toast text so a failure never ends the caller's thread
            // unreported; the class name stands in when there is no message.
            getString(R.string.session_swap_failed, th.message ?: th.javaClass.simpleName)
        }
        // Toast and drawer refresh touch views, so they run on the main thread after the result is
        // known.
        uiHandler.post {
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
            refreshDrawerComponents()
        }
    }

    fun setDrawerGameComponent(appId: Long, comp: String, fileName: String?) {
        // Falls back to the numeric id when the profile list is not loaded or lacks this game.
        val gameName = drawerGameProfileRefresh.data?.profiles
            ?.firstOrNull { it.first == appId }?.second ?: appId.toString()
        Thread({
            val msg = try {
                ComponentsManager.setGameComponent(this, appId.toString(), comp, fileName)
                getString(R.string.comp_game_saved_next, gameName)
            } catch (th: Throwable) {
                getString(R.string.session_profile_save_failed, th.message ?: th.javaClass.simpleName)
            }
            uiHandler.post {
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                refreshDrawerComponents()
                refreshDrawerGameProfile()
            }
        }, "drawer-game-component").start()
    }

    fun chooseDrawerDefaultProton(protonId: String) {
        // An id not in the loaded components is ignored without feedback.
        val proton = drawerComponents?.protons?.firstOrNull { it.proton.id == protonId }?.proton
            ?: return
        // Set before the background request so the drawer shows the choice at once; it is not
        // rolled back if the request fails.
        drawerDefaultProton = protonId
        Thread({
            val msg = try {
                val outcome = com.taldevik.launcher.session.ProtonDefault
                    .request(this, proton)
                when (outcome) {
                    com.taldevik.launcher.session.ProtonDefault.Outcome.LIVE ->
                        getString(R.string.comp_default_live, proton.name)
                    com.taldevik.launcher.session.ProtonDefault.Outcome.NEXT_START ->
                        getString(R.string.comp_default_next, proton.name)
                    com.taldevik.launcher.session.ProtonDefault.Outcome.NOT_RUNNABLE ->
                        getString(R.string.comp_default_not_runnable, proton.name)
                }
            } catch (th: Throwable) {
                getString(R.string.comp_default_failed, th.message ?: th.javaClass.simpleName)
            }
            uiHandler.post {
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                refreshDrawerComponents()
                refreshDrawerGameProfile()
            }
        }, "drawer-default-proton").start()
    }

    fun setDrawerGameProton(appId: Long, protonId: String?) {
        val gameName = drawerGameProfileRefresh.data?.profiles
            ?.firstOrNull { it.first == appId }?.second ?: appId.toString()
        // A null id is passed through as null, while an id that cannot be resolved, or components
        // not yet loaded, returns before any thread starts.
        val proton = if (protonId == null) {
            null
        } else {
            (drawerComponents ?: return).protons
                .firstOrNull { it.proton.id == protonId }?.proton
                ?: return
        }
        Thread({
            val msg = try {
                val outcome = com.taldevik.launcher.session.ProtonDefault
                    .requestGame(this, appId.toString(), proton)
                getString(
                    when (outcome) {
                        com.taldevik.launcher.session.ProtonDefault.Outcome.LIVE ->
                            R.string.comp_game_proton_live
                        com.taldevik.launcher.session.ProtonDefault.Outcome.NEXT_START ->
                            R.string.comp_game_proton_next
                        com.taldevik.launcher.session.ProtonDefault.Outcome.NOT_RUNNABLE ->
                            R.string.comp_game_proton_not_runnable
                    },
                    gameName,
                )
            } catch (th: Throwable) {
                getString(R.string.session_profile_save_failed, th.message ?: th.javaClass.simpleName)
            }
            uiHandler.post {
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                refreshDrawerGameProfile()
            }
        }, "drawer-game-proton").start()
    }

    fun setDrawerGameFexPreset(appId: Long, presetName: String) {
        // Checked and set on the main thread and cleared only in the posted block, so taps while a
        // save runs are dropped, not queued.
        if (drawerGameFexPresetSaving) return
        drawerGameFexPresetSaving = true
        val gameName = drawerGameProfileRefresh.data?.profiles
            ?.firstOrNull { it.first == appId }?.second ?: appId.toString()
        Thread({
            val msg = try {
                GameEnvironmentStore.setGameFexPreset(this, appId.toString(), presetName)
                getString(R.string.comp_game_saved_next, gameName)
            } catch (e: Exception) {
                android.util.Log.w("SessionActivity", "Could not save the game FEX preset for $appId", e)
                getString(R.string.session_profile_save_failed, e.message ?: e.javaClass.simpleName)
            }
            uiHandler.post {
                // Cleared on success and on a caught failure alike, before the profile refresh.
                drawerGameFexPresetSaving = false
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                refreshDrawerGameProfile()
            }
        }, "drawer-game-fex-preset").start()
    }

    fun setDrawerGameNoSteam(appId: Long, enabled: Boolean) {
        // Same single-save guard as the FEX preset; taps while saving are dropped.
        if (drawerGameNoSteamSaving) return
        drawerGameNoSteamSaving = true
        val gameName = drawerGameProfileRefresh.data?.profiles
            ?.firstOrNull { it.first == appId }?.second ?: appId.toString()
        Thread({
            val msg = try {
                GameEnvironmentStore.setGameNoSteam(this, appId.toString(), enabled)
                getString(R.string.comp_game_saved_next, gameName)
            } catch (e: Exception) {
                android.util.Log.w("SessionActivity", "Could not save Start without Steam for $appId", e)
                getString(R.string.session_profile_save_failed, e.message ?: e.javaClass.simpleName)
            }
            uiHandler.post {
                drawerGameNoSteamSaving = false
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                refreshDrawerGameProfile()
            }
        }, "drawer-game-no-steam").start()
    }

    fun syncActiveScreenEffectsProfile() {
        val profileId = SessionPrefs.activeScreenEffectsProfileId(this)
        setObservedScreenEffectsProfileId(profileId)
        val effects = SessionPrefs.screenEffects(this, profileId)
        val upscaler = SessionPrefs.screenEffectsUpscaler(this, profileId)
        // Only the "auto" target follows the active profile in the local state; the native
        // upscaler and the effects push below always take the active profile's values.
        if (screenEffectsTarget == "auto") {
            setEffects(effects)
            setUpscaler(upscaler)
        }
        WaylandCompositor.nativeSetUpscaler(upscaler)
        effects.push(upscaler)
    }

    /**
     * "auto" resolves to the running game's profile, "global" to null, and any other target is
     * used as a profile id unchanged.
     */
    private fun screenEffectsProfileIdForTarget(target: String): String? =
        when (target) {
            "auto" -> currentScreenEffectsProfileId()
            "global" -> null
            else -> target
        }

    private fun screenEffectsTargetOptions(): List<Pair<String, String>> {
        val library = LibraryCache.load(this)
        val gamesById = library
            .associate { it.gameIdString to it.name }
        // A set merges library games, stored "game:" profiles and the current profile without
        // duplicates. Ids are reparsed as unsigned numbers, so "game:007" yields "7" and
        // non-numeric ids are dropped.
        val gameTargetIds = buildSet {
            addAll(gamesById.keys)
            SessionPrefs.screenEffectsProfileIds(this@SessionActivity)
                .filter { it.startsWith("game:") }
                .mapNotNullTo(this) { it.removePrefix("game:").toULongOrNull()?.toString() }
            currentScreenEffectsProfileId()
                ?.takeIf { it.startsWith("game:") }
                ?.removePrefix("game:")
                ?.toULongOrNull()
                ?.toString()
                ?.let(::add)
        }
        // "auto" and "global" always lead; games follow sorted by name, or by id when the library
        // has no name.
        return buildList {
            add("auto" to getString(R.string.screen_effects_target_auto))
            add("global" to getString(R.string.frame_gen_scope_global))
            gameTargetIds
                .sortedBy { gamesById[it] ?: it }
                .forEach { gameId ->
                    add(
                        "game:$gameId" to (
                            gamesById[gameId]
                                ?: getString(R.string.game_env_profile, gameId)
                        ),
                    )
                }
        }
    }

}
