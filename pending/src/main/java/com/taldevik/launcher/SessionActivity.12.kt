package com.taldevik.launcher

import android.app.AlertDialog
import android.util.Log
import android.view.SurfaceHolder
import android.widget.Toast
import androidx.activity.ComponentActivity
import com.taldevik.launcher.frontend.GameLaunchLink
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.gpu.ScreenEffectLooks
import com.taldevik.launcher.session.EnhancedDiagnostics
import com.taldevik.launcher.session.GpuClockPin
import com.taldevik.launcher.session.SessionLogShare
import com.taldevik.launcher.session.SessionPaths
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.session.SessionState
import com.taldevik.launcher.session.xr.XrMenuHost
import com.taldevik.launcher.ui.AgentPetHost
import com.taldevik.launcher.wayland.WaylandCompositor
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SessionActivity : ComponentActivity(), SurfaceHolder.Callback, AgentPetHost, XrMenuHost {
    companion object

    private val glassesScope = MainScope()

    // Zips the current (or last ended) session's logs and opens the share sheet.
    fun shareCurrentSessionLogs() {
        // The running session's folder is preferred; a missing or non-directory folder means there
        // is nothing to share.
        val dir = SessionPaths.current() ?: SessionPaths.lastEnded()
        if (dir == null || !dir.isDirectory) {
            Toast.makeText(this, R.string.session_no_logs, Toast.LENGTH_LONG).show()
            return
        }
        if (EnhancedDiagnostics.isActive(this, dir)) {
            SessionLogShare.prepareEnhanced(this, { dir }) { archives ->
                if (archives.isEmpty()) {
                    Toast.makeText(this, R.string.session_logs_archive_failed, Toast.LENGTH_LONG).show()
                } else {
                    // startActivity can throw when nothing handles the intent, so failures become
                    // a toast instead of a crash.
                    runCatching { shareEnhancedArchives(archives) }
                        .onFailure {
                            Log.w("SessionActivity", "could not share current session logs", it)
                            Toast.makeText(this, R.string.session_logs_share_failed, Toast.LENGTH_LONG).show()
                        }
                }
            }
        } else {
            SessionLogShare.prepare(this, { dir }) { archive ->
                if (archive == null) {
                    Toast.makeText(this, R.string.session_logs_archive_failed, Toast.LENGTH_LONG).show()
                } else {
                    runCatching { startActivity(SessionLogShare.shareIntent(this, archive)) }
                        .onFailure {
                            Log.w("SessionActivity", "could not share current session logs", it)
                            Toast.makeText(this, R.string.session_logs_share_failed, Toast.LENGTH_LONG).show()
                        }
                }
            }
        }
    }

    // Each archive gets its own entry, plus one to share them all at once.
    private fun shareEnhancedArchives(archives: List<File>) {
        val entries = archives.map { archive ->
            val label = when {
                archive.name.endsWith("-graphics.zip") -> getString(R.string.diagnostics_share_graphics)
                archive.name.endsWith("-session.zip") -> getString(R.string.diagnostics_share_session)
                else -> getString(R.string.diagnostics_share_games)
            }
            // Any archive with neither suffix is labelled as games. The "all" entry is appended
            // last and holds every archive.
            label to listOf(archive)
        } + (getString(R.string.diagnostics_share_all) to archives)
        AlertDialog.Builder(this)
            .setTitle(R.string.diagnostics_share_title)
            .setItems(entries.map { (label, _) -> label }.toTypedArray()) { _, which ->
                runCatching {
                    // "which" indexes entries in the same order as the labels passed to setItems.
                    val (_, files) = entries[which]
                    startActivity(
                        if (files.size == 1) SessionLogShare.shareIntent(this, files.single())
                        else SessionLogShare.shareEnhancedIntent(this, files)
                    )
                }.onFailure {
                    Log.w("SessionActivity", "could not share current session logs", it)
                    Toast.makeText(this, R.string.session_logs_share_failed, Toast.LENGTH_LONG).show()
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    // True while the GPU clock pin is enabled and hasn't failed.
    private fun gpuClockHeld() = SessionPrefs.gpuClockPin(this) && !GpuClockPin.failed

    // A floating drawer or a settings/achievements panel draws over the game, except in the PiP UI.
    val panelOverGame: Boolean
        get() = (drawerOpen && !drawerDocked || achievementsOpen || gestureSettingsOpen || inputSettingsOpen) && !pipUi

    // Raises or releases the GPU clock boost; when that changed something, the pin is synced off the main thread.
    fun boostGpuClock(on: Boolean) {
        // boost() returning false means nothing changed, so the pin is not re-synced.
        if (!GpuClockPin.boost(on)) return
        // The sync runs on a plain thread so the caller on the main thread doesn't wait; a null
        // result is not logged.
        Thread {
            GpuClockPin.sync(applicationContext)?.let { Log.i("SessionActivity", it) }
        }.start()
    }

    // The target's upscaler drives the live output for "auto" and the current profile; a target without
    // a profile of its own stands in only when the current profile has no upscaler override.
    private fun screenEffectsUpscalerTargetAppliesToLiveOutput(target: String): Boolean {
        if (target == "auto") return true
        val profileId = screenEffectsProfileIdForTarget(target)
        val currentProfileId = currentScreenEffectsProfileId()
        if (profileId == currentProfileId) return true
        // A target without a profile of its own falls back to the live output only when the
        // current profile has no override to hide it; a target with a different profile never
        // does.
        return profileId == null &&
            (currentProfileId == null || !SessionPrefs.hasScreenEffectsUpscalerOverride(this, currentProfileId))
    }

    // Same as above for the effects themselves, checked against the current profile's effects override.
    private fun screenEffectsTargetAppliesToLiveOutput(target: String): Boolean {
        if (target == "auto") return true
        val profileId = screenEffectsProfileIdForTarget(target)
        val currentProfileId = currentScreenEffectsProfileId()
        if (profileId == currentProfileId) return true
        // The same fallback rule as the upscaler check, but tested against the effects override
        // instead.
        return profileId == null &&
            (currentProfileId == null || !SessionPrefs.hasScreenEffectsOverride(this, currentProfileId))
    }

    // Per-target counterpart of syncActiveScreenEffectsProfile(): the screen-effects dialog can tune a
    // profile other than the one the live session runs, so only what applies to the live output is pushed.
    fun syncScreenEffectsTarget(target: String) {
        if (target == "auto") {
            syncActiveScreenEffectsProfile()
            return
        }
        val profileId = screenEffectsProfileIdForTarget(target)
        val loadedEffects = SessionPrefs.screenEffects(this, profileId)
        val loadedUpscaler = SessionPrefs.screenEffectsUpscaler(this, profileId)
        // The fields always take the target's values, even when none of them reach the live
        // output.
        effects = loadedEffects
        upscaler = loadedUpscaler
        val applyUpscaler = screenEffectsUpscalerTargetAppliesToLiveOutput(target)
        val liveUpscaler = if (applyUpscaler) {
            loadedUpscaler
        } else {
            // The target's upscaler doesn't drive the live output, so keep the current profile's.
            SessionPrefs.screenEffectsUpscaler(this, currentScreenEffectsProfileId())
        }
        // The native upscaler is left alone unless the target's upscaler drives the live output.
        if (applyUpscaler) {
            WaylandCompositor.nativeSetUpscaler(liveUpscaler)
        }
        if (screenEffectsTargetAppliesToLiveOutput(target)) {
            // The look name comes from the effects plus the upscaler actually live; with no match
            // the name sent is null.
            val upscalerLook = ScreenEffectLooks.match(loadedEffects, liveUpscaler)?.name
            WaylandCompositor.nativeSetLookName(upscalerLook)
            loadedEffects.push(liveUpscaler)
        } else if (applyUpscaler) {
            // Only the upscaler applies live, so name the look from the current profile's effects.
            val activeEffects = SessionPrefs.screenEffects(this, currentScreenEffectsProfileId())
            val upscalerLook = ScreenEffectLooks.match(activeEffects, liveUpscaler)?.name
            WaylandCompositor.nativeSetLookName(upscalerLook)
        }
    }

    // A picked target syncs the moment it's selected.
    fun selectScreenEffectsTarget(target: String) {
        // Reselecting the current target does nothing, so no redundant sync happens.
        if (target == screenEffectsTarget) return
        screenEffectsTarget = target
        syncScreenEffectsTarget(target)
    }

    private fun resetScreenEffectsTarget(target: String) {
        // Only the selected target can be reset, so the sync that follows matches what the dialog
        // shows.
        if (target != screenEffectsTarget) return
        SessionPrefs.resetScreenEffectsProfile(this, screenEffectsProfileIdForTarget(target))
        // The revision is bumped after the prefs change and before the sync.
        screenEffectsProfileRevision++
        syncScreenEffectsTarget(target)
    }

    private fun deleteScreenEffectsTarget(target: String) {
        if (target != screenEffectsTarget) return
        // A target without a profile id has nothing to delete.
        val profileId = screenEffectsProfileIdForTarget(target) ?: return
        SessionPrefs.deleteScreenEffectsProfile(this, profileId)
        screenEffectsProfileRevision++
        syncScreenEffectsTarget(target)
    }

    fun currentScreenEffectsProfileId(): String? {
        val observed = observedScreenEffectsProfileId
        // While a session runs, the observed profile wins over the stored active one; otherwise
        // the profile is derived from the launch intent.
        if (SessionState.running) {
            return observed ?: SessionPrefs.activeScreenEffectsProfileId(this)
        }
        val mode = intent.getStringExtra("mode") ?: "steam"
        val gameId = intent.getStringExtra("gameId")
            ?.trim()
            ?.takeIf(GameLaunchLink::validId)
        val gameUrlId = intent.getStringExtra("steamUrl")?.let { url ->
            val candidate = when {
                url.startsWith("steam://rungameid/") -> url.removePrefix("steam://rungameid/")
                url.startsWith("steam://run/") -> url.removePrefix("steam://run/")
                else -> null
            }
            candidate?.takeIf(GameLaunchLink::validId)
        }
        return SessionPrefs.screenEffectsProfileId(
            mode,
            gameId ?: gameUrlId,
            intent.getStringExtra("program"),
        )
    }

    /**
     * A running session's mode wins; otherwise the intent's mode, defaulting to "steam".
     */
    fun loadingMode(): String = if (SessionState.running) SessionState.mode
        else intent.getStringExtra("mode") ?: "steam"

    fun pausedTitle(): String = when {
        // This reads SessionState directly and falls through to the Steam title for any other
        // mode.
        SessionState.mode == "lxqt" -> getString(R.string.session_desktop_paused)
        SessionState.mode == "run" -> Library.nameForProgram(SessionState.program)
            ?.let { getString(R.string.session_named_paused, it) }
            ?: getString(R.string.session_program_paused)
        else -> getString(R.string.load_steam_paused)
    }

    fun loadingTitle(): String {
        val mode = loadingMode()
        return when {
            mode == "lxqt" -> getString(R.string.session_starting_desktop)
            mode == "run" -> {
                val program = if (SessionState.running) SessionState.program
                    else intent.getStringExtra("program")
                Library.nameForProgram(program)
                    ?.let { getString(R.string.session_starting_named, it) }
                    ?: getString(R.string.session_starting_program)
            }
            SessionPrefs.activeSteamClientArch(this) == "x86_64" -> getString(R.string.load_starting_steam_x64)
            else -> getString(R.string.load_starting_steam)
        }
    }

    // Exports the HUD diagnostics off the main thread and toasts where the file went.
    private fun exportHudDiagnostics() {
        glassesScope.launch {
            // The export runs on IO; the toast follows on the main scope, and a null file reports
            // failure.
            val file = withContext(Dispatchers.IO) { exportHudDiagnosticsFile(this@SessionActivity) }
            Toast.makeText(
                this@SessionActivity,
                if (file != null) getString(R.string.hud_export_done, file.path) else getString(R.string.hud_export_failed),
                Toast.LENGTH_LONG,
            ).show()
        }
    }

}
