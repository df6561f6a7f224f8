package com.taldevik.launcher

import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.session.SessionState
import com.taldevik.launcher.wayland.CompositorHost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the next game before the mode check, so gesture and second-screen state follow it in every
 * mode; profile and frame-gen updates happen only in "steam" mode.
 */
internal suspend fun SessionActivity.syncSteamGame() {
    // Remember the active profile so a change made meanwhile is not overwritten.
    val profileSnapshot = SessionPrefs.activeScreenEffectsProfileId(this)
    val next = withContext(Dispatchers.IO) { resolveNextGame(this@syncSteamGame) }
    if (SessionState.mode == "steam") {
        val (appId, game) = withContext(Dispatchers.IO) { findFrameGenTarget(this@syncSteamGame) }
        if (appId != frameGenActiveGameId) {
            val previousProfileGame = frameGenActiveGameId
            frameGenActiveGameId = appId
            // Skipped when no game is running before or after, or when the active profile changed
            // while the target was read, so a user choice wins.
            if ((appId != null || previousProfileGame != null) &&
                SessionPrefs.activeScreenEffectsProfileId(this@syncSteamGame) == profileSnapshot
            ) {
                // Keyed by the game's id string, or the numeric app id if no game was found; a
                // null app id clears the active profile.
                val profileId = appId?.let { SessionPrefs.screenEffectsProfileId(
                    "steam",
                    game?.gameIdString ?: it.toString(),
                    null,
                ) }
                SessionPrefs.setActiveScreenEffectsProfile(this@syncSteamGame, profileId)
                observedScreenEffectsProfileId = profileId
                syncActiveScreenEffectsProfile()
            }
            // The header's per-game default reloads whenever the foreground game
            // changes, but only if the user is following the running game.
            if (drawerGameProfileFollowState.followsSteam) loadFrameGenFor(appId)
        }
        // Refreshed on every pass, even when the app id is unchanged.
        frameGenActiveGameName = game?.name
    }
    if (next != gestureGame) {
        // Counts only switches to a game, not exits to no game.
        if (next != null) gameStarts++
        gestureGame = next
        // Automatic telemetry (on by default) reaches the games found since, outside the new game's prefix.
        next?.let { withContext(Dispatchers.IO) { applyNextGameTelemetry(this@syncSteamGame, it) } }
        refreshGestureConfig()
        // Restore the panel layout saved for the new game.
        restoreGamePanel(next)
    }
    // Re-apply frame gen while a Steam session's compositor is running.
    if (SessionState.mode == "steam" && CompositorHost.isStarted()) {
        applyFrameGen()
    }
    // Feed the second-screen outputs only while second-screen displays are present.
    if (secondScreenDisplays.isNotEmpty()) {
        withContext(Dispatchers.IO) {
            // Passes a profile only when second-screen game profiles exist; otherwise null.
            val profile = if (SecondScreengLive.gameProfiles(this@syncSteamGame).isEmpty()) null
                else SessionPrefs.activeScreenEffectsProfileId(this@syncSteamGame)
            secondScreens(this@syncSteamGame, next, profile)
        }
    }
}
