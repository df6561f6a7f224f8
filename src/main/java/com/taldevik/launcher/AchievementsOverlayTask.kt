/*
 * Resolves the achievements to show on an IO thread while the drawer or achievements overlay is
 * open, stores them on the activity, and closes the achievements overlay when none result.
 */
package com.taldevik.launcher

import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Resolves the achievements shown in front and closes the overlay when there are none. */
internal class AchievementsOverlayTask(
    private val activity: SessionActivity,
) {
    suspend fun execute() {
        if (!activity.drawerOpen && !activity.achievementsOpen) return

        val front = withContext(Dispatchers.IO) {
            // A thrown error is logged by its class name only and becomes null, so it closes the
            // overlay just as a null result does.
            runCatching { activity.resolveAchievementsInFront() }
                .onFailure { error ->
                    Log.w(
                        "SessionActivity",
                        "achievements in front: ${error.javaClass.simpleName}",
                    )
                }
                .getOrNull()
        }
        activity.achievementsInFront = front
        if (front == null) activity.achievementsOpen = false
    }
}
