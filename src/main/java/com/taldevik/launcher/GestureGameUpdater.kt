package com.taldevik.launcher

import com.taldevik.launcher.agent.AgentGuest
import com.taldevik.launcher.session.SessionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// resolves the foreground game key (`program:<name>` in run mode, otherwise the focused app id)
// on the IO dispatcher, and refreshes the gesture config when it changes.
internal class GestureGameUpdater(private val activity: SessionActivity) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // The focus lookup runs on IO so the caller's dispatcher is not blocked.
        val key = withContext(Dispatchers.IO) {
            if (SessionState.mode == "run") {
                SessionState.program?.let { "program:$it" }
            } else {
                val f = AgentGuest.focus(activity)
                // A focused app id that is zero, negative or 769 is ignored, falling back to the
                // focusable list.
                val wine = f?.optLong("focusedApp")?.takeIf { it > 0 && it != 769L }
                val arr = f?.optJSONArray("focusableApps")
                when {
                    wine != null -> wine.toString()
                    // only a single distinct focusable app counts as the game
                    arr != null -> (0 until arr.length()).map { arr.optLong(it) }
                        .filter { it > 0 && it != 769L }.distinct().singleOrNull()?.toString()
                    else -> null
                }
            }
        }
        // Refreshes only when the key changes, including a change to or from null.
        if (key != activity.gestureGame) {
            activity.gestureGame = key
            activity.refreshGestureConfig()
        }
    }
}
