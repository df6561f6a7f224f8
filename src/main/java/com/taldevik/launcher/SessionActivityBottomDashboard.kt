/*
 * Renders the session's bottom dashboard from the activity's pages and restores the tab last
 * picked for the current session id. Picking a page saves it for the session and, when the
 * activity gives a game key, for that game in SessionPrefs. That saved game page is read back
 * through gamePage. Each strip page gets a live FPS reader.
 */
package com.taldevik.launcher

import androidx.compose.runtime.Composable
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.session.SessionState
import com.taldevik.launcher.ui.BottomDashboard
import com.taldevik.launcher.ui.SessionBottomStrip
import com.taldevik.launcher.ui.SessionBottomTab

internal class SessionActivityBottomDashboard(
    private val activity: SessionActivity,
) {
    @Composable
    operator fun invoke() {
        val pages = activity.bottomPages()
        // The remembered tab is looked up by the current session id each time this runs.
        val tab = SessionBottomTab.picked(SessionState.sessionId)
        val gameStarts = activity.gameStarts
        BottomDashboard(
            pages = pages,
            remembered = tab,
            onPage = { sel ->
                SessionBottomTab.pick(SessionState.sessionId, sel)
                activity.bottomGameKey()?.let { SessionPrefs.setGameBottomPage(activity, it, sel) }
            },
            gameStarts = gameStarts,
            gamePage = {
                activity.bottomGameKey()?.let { SessionPrefs.gameBottomPage(activity, it) }
            },
            content = { strip ->
                if (strip != null) SessionBottomStrip(
                    page = strip,
                    fps = {
                        // The HUD may not be set up yet; it then reads 0.
                        try {
                            // A null liveFps also reads 0, so the strip always gets a number.
                            activity.hud.liveFps ?: 0f
                        } catch (e: UninitializedPropertyAccessException) {
                            0f
                        }
                    },
                )
            },
        )
    }
}
