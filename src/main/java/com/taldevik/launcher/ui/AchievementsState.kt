/*
 * Immutable achievement-panel snapshot with derived counts; READING is the shared starting
 * placeholder.
 */
package com.taldevik.launcher.ui

import com.taldevik.launcher.stores.StoreAchievements

/**
 * The achievement-panel state: the loaded [list] if any, the [reason] when there is none,
 * and whether it is still [reading].
 */
class AchievementsState(
    val list: List<StoreAchievements.Achievement>?,
    val reason: StoreAchievements.Reason?,
    val reading: Boolean,
) {
    val done: Int get() = list?.count { it.unlocked } ?: 0
    /**
     * An empty or null list gives false, so zero achievements never read as all unlocked.
     */
    val all: Boolean get() = list?.let { it.isNotEmpty() && it.all { a -> a.unlocked } } ?: false

    companion object {
        val READING = AchievementsState(null, null, reading = true)
    }
}
