package com.taldevik.launcher

import android.content.Context
import com.taldevik.launcher.session.SessionPrefs

/** The second screen's per-game setup, as it follows the game in front. */
internal object SecondScreengLive {
    /** Prefix of the per-game bottom-screen panel keys ([SessionPrefs.gameSecondScreenPanel]). */
    private const val GAME_PANEL_PREFIX = "secondScreenPanel.app."

    /** The games that keep their own second-screen panel. */
    fun gameProfiles(context: Context): List<String> =
        context.getSharedPreferences("session", Context.MODE_PRIVATE).all.keys
            .filter { it.startsWith(GAME_PANEL_PREFIX) }
            .map { it.removePrefix(GAME_PANEL_PREFIX) }
}

/**
 * Feeds the second-screen outputs after the game in front changed to [game]: its own panel when
 * it keeps one, its controls, and, while the game is on the bottom screen, the screen-effects
 * [profile] (null when no game keeps a second-screen setup). Runs the work on the main thread.
 */
internal fun secondScreens(activity: SessionActivity, game: String?, profile: String?) {
    activity.uiHandler.post {
        if (game != null && SessionPrefs.gameSecondScreenPanel(activity, game) != null) activity.restoreGamePanel(game)
        activity.secondScreenPresentation?.refreshControls()
        if (profile != null && activity.gameOnBottom) activity.syncActiveScreenEffectsProfile()
    }
}
