package com.taldevik.launcher.session

import android.content.Context
import android.util.Log
import com.taldevik.launcher.agent.AgentAccess
import com.taldevik.launcher.core.DownloadSource
import com.taldevik.launcher.core.GameEnvironment
import com.taldevik.launcher.input.ControllerPrefs
import com.taldevik.launcher.input.InputProfiles

/**
 * Central settings reset.
 *
 * Clears the owned keys of the "session" preference file (the keys in [SESSION_KEYS] plus
 * every key starting with one of [SESSION_PREFIXES]), the controller and input profiles,
 * the "app-ui" and "frame_gen" preference files and the "steam_touch" mirror keys.
 *
 * `gameProfiles = true` also resets every per-game profile, the per-game texture filtering
 * and the games table of the game environment.
 */
object SettingsReset {

    private const val TAG = "SettingsReset"

    /**
     * The session-prefs keys owned by this screen. An allowlist: a key that is not
     * named here is not reset.
     */
    internal val SESSION_KEYS = setOf(
        // launcher chrome + rail
        "orientation", "launcherFullscreen", "launcherFullscreenMode", "sessionFullscreenMode", "launcherFrost", "frostWallpaper", "frostCards",
        "frostTransparency", "frostCardTransparency", "controllerHaptics", "animations", "lowStorageWarning", "theme", "runSteamAtStartup",
        "startupSession", "addedGamesArt", "drawerWidthDp", "dualScreenMode", "dualScreenSessionMode", "dualScreenLauncher",
        "dualScreenSessionControls", "androidTextFieldKeyboard", "soundtracksIngame",
        // Stores & startup
        "gameStoresSpeedTier", "gameStoresParallel", "storesOpenTab", "storesShowMature",
        "storesInstallLanguage",
        // gameplay overlay
        "hud", "hudDeck", "hudFps", "hudBattery",
        "hudGraph", "hudColor", "hudOpacity", "__KEEP_taldeVikHud__", "__KEEP_taldeVikHudPos__",
        // gestures & touch
        "backHold", "dockedMenuController", "backActionsInverted", "backDoubleTapMs",
        "touch", "pen", "penButton", "osc", "shape", "steamController", "gamepadLeft",
        "gamepadRight",
        // display & picture
        "pipAutoEnter", "unfoldedControls", "unfoldedControlsWithController", "stretch16x9",
        "avoidNotch", "picturePosition", "picturePosition.portrait", "picturePosition.landscape",
        "integerScaling",
        // drawer rail: label visibility, dashboard tab order/shelf, drawer page order
        // + selected sections, and the docked PC keyboard footprint and hidden keys
        "railLabels", "developerTools", "navTabOrder", "navTabShelved",
        "navTabHidden", "drawerPageOrder", "drawerPageHidden", "drawerSections",
        "pcKeyboardSize", "pcKeyboardOpacity", "pcKeyboardHiddenKeys",
        // container & live tuning
        "gpuDriverMode", "androidDriver", "linuxDriver", "linuxDriver.steam",
        "linuxDriver.desktop", "tuSysmem", "glThread", "noGlError", "zinkLazy", "mangoapp",
        "gpuClockPin", "gamescopeRealtime", "producerAcquireFences", "paceCores",
        "directAudio", "mic", "wifiDiscovery",
        "clientCpusOverride", "clientCpus", "gameCpus", "noXalia",
        "fastSync", "fsyncFirst", "syncFallback", "prootNoSeccomp", "prootFastPath",
        "nativeUserland", "cursorComposite", "mountSharedStorage", "guestHostname",
        "fexPreset", "forceSsbs",
        // logs, diagnostics & chrome annotations
        "logs", "gameDebugLogsEnabled", "enhancedDiagnosticsNext",
        "storageDiagnostics", "buildWatermark", "upscaler", "upscaleSharpness", "screenEffects",
        "blackFrameInsertion", "textureAnisotropy", "textureLodBias",
        // downloads / offline mode
        "steamDownloadsInBackground", "steam_offline", "steam_offline_auto", "steam_offline_by_network",
        // boot movie, telemetry consent, stats overlay + mirror, dashboard strip + speed unit
        "bootMovie", "bootMovieSound", "bootMovieVolume", "bootMovieSeconds", "skipBootMovie",
        "bootMovieApplyNext", "bootMovieSteamSeen", "bootMovieShuffle", "questDefaultsV1", "telemetryAuto",
        "telemetryOff", "statsStrip", "statsHud", "bottomHud", "bottomStripMetrics",
        "bottomStripTabs", "statsDash", "statsSpeedUnit",
    )

    /** Session-prefs key prefixes owned by this screen (per-game global overrides). */
    internal val SESSION_PREFIXES = listOf(
        "resolutionCap.", "displayResolution.", "customRes.", "hdr.", "fpsLimit.",
        "performanceMode.", "suspendPolicy.", "componentMode.",
    )

    /** Keys removed from the "steam_touch" pref file. */
    private val STEAM_TOUCH_KEYS = listOf("feedback", "autoFade", "gyro", "shake")

    /**
     * Whether [key] is one of [SESSION_KEYS] or starts with one of [SESSION_PREFIXES].
     */
    internal fun isSessionSetting(key: String): Boolean =
        key in SESSION_KEYS || SESSION_PREFIXES.any { key.startsWith(it) }

    /**
     * Wipe launcher settings back to defaults. [gameProfiles] additionally resets every
     * per-game profile found in [gameScopes], the stored games table and the per-game texture
     * filtering, and then clears the games table.
     *
     * Returns false when turning the game debug logs off fails (nothing is reset then), or when
     * a profile reset, the games table clear, turning offline mode off or publishing the game
     * environment failed.
     */
    fun resetAll(
        context: Context,
        gameProfiles: Boolean,
        gameScopes: Collection<String> = emptyList(),
    ): Boolean {
        // Debug logs are turned off first; if that fails, the method returns before any preference
        // is touched.
        if (!SessionPrefs.setGameDebugLogsEnabled(context, false)) return false
        // 1) session-prefs
        val sp = context.getSharedPreferences("session", Context.MODE_PRIVATE)
        // Only owned keys are removed, and other keys in "session" survive. The filter reads a
        // snapshot taken before the edit, and commit() writes synchronously.
        sp.edit().apply { sp.all.keys.filter { isSessionSetting(it) }.forEach { remove(it) } }.commit()
        // Once false, ok stays false, and every later step still runs after a failure.
        var ok = true
        // Restore the build watermark default after deleting the explicit value.
        BuildWatermarkSetting.setEnabled(context, true)
        // 2) per-screen pref files
        ControllerPrefs.resetAll(context)
        InputProfiles.resetAll(context)
        // "app-ui" and "frame_gen" are cleared whole, unlike "session" and "steam_touch".
        context.getSharedPreferences("app-ui", Context.MODE_PRIVATE).edit().clear().commit()
        context.getSharedPreferences("frame_gen", Context.MODE_PRIVATE).edit().clear().commit()
        // 2b) second-screen mirror state
        context.getSharedPreferences("steam_touch", Context.MODE_PRIVATE).edit().apply {
            // Only these keys are removed, so other keys in "steam_touch" remain.
            STEAM_TOUCH_KEYS.forEach { remove(it) }
        }.commit()
        DownloadSource.reset(context)
        AgentAccess.setCommandsEnabled(context, false)
        // 3) optional: every per-game profile
        if (gameProfiles) {
            // If reading the stored environment fails, it adds no rows instead of aborting. The
            // scopes come from three sources, are deduplicated, and empty or invalid ones are
            // dropped.
            val launchRows = runCatching { GameEnvironmentStore.read(context).games.keys }
            (
                gameScopes +
                    launchRows.getOrDefault(emptySet()) +
                    SessionPrefs.gameTextureFiltering(context).keys
                )
                .filter { it.isNotEmpty() && GameEnvironment.validScope(it) }
                .toSet()
                .forEach { scope ->
                    val result = runCatching { GameProfileManager.reset(context, scope) }
                    // Each scope is reset separately. A failure is logged and recorded, and the
                    // remaining scopes are still reset.
                    if (result.isFailure) {
                        ok = false
                        Log.w(TAG, "Could not reset the profile of $scope", result.exceptionOrNull())
                    }
                }
            // This runs after the texture-filtering keys were collected above as scopes, so those
            // games are reset first.
            sp.edit().remove("gameTextureFiltering").commit()
            // Drop the games table of the stored environment.
            val pathError = runCatching {
                // The environment is read again and only games is replaced, so its other fields
                // are saved unchanged.
                GameEnvironmentStore.save(
                    context,
                    GameEnvironmentStore.read(context).copy(games = emptyMap()),
                )
            }.exceptionOrNull()
            if (pathError != null) {
                ok = false
                Log.w(TAG, "Could not clear the Default profile's environment", pathError)
            }
        }
        // Runs whether or not game profiles were reset.
        QuestExperimental.initialize(context)
        // A failure here is recorded but does not skip the publish step below.
        runCatching { OfflineMode.setEnabled(context, false) }.onFailure {
            ok = false
            Log.w(TAG, "Could not turn offline mode off", it)
        }
        // Publishing runs last, after the games table has been cleared.
        val publishError = runCatching { GameEnvironmentStore.publish(context) }.exceptionOrNull()
        if (publishError != null) {
            ok = false
            Log.w(TAG, "Could not update game environment", publishError)
        }
        Log.i(TAG, "settings reset (game profiles: $gameProfiles, ok: $ok)")
        // False if any step failed. Steps that already completed are not rolled back.
        return ok
    }
}
