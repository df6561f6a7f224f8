/*
 * Resolves achievementsInFront on the IO dispatcher while the drawer or achievements is open, and
 * otherwise clears it.
 */
package com.taldevik.launcher

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun updateAchievementsInFront(activity: SessionActivity) {
    if (!activity.drawerOpen && !activity.achievementsOpen) {
        activity.achievementsInFront = null
        return
    }
    val installed =
        withContext(Dispatchers.IO) {
            try {
                activity.resolveAchievementsInFront()
            } catch (t: Throwable) {
                Log.w("SessionActivity", "achievements in front: ${t.javaClass.simpleName}")
                null
            }
        }
    activity.achievementsInFront = installed
    // A null result, failures included, also closes achievements.
    if (installed == null) {
        activity.achievementsOpen = false
    }
}
