/*
 * Asks the agent which Steam app is active among the numeric library profile keys and the
 * frame-gen inventory IDs, then pairs that ID with its cached library game.
 */
package com.taldevik.launcher

import com.taldevik.launcher.agent.AgentGuest
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.frontend.LibraryCache

suspend fun findFrameGenTarget(activity: SessionActivity): Pair<Long?, Library.SteamGame?> {
    val games = LibraryCache.load(activity)
    val profileIds = games.mapNotNull { it.profileKey.toLongOrNull() }.toSet()
    // The inventory is read under the activity's lock, and null becomes an empty set.
    val inventoryIds = synchronized(activity.frameGenInventoryLock) {
        activity.frameGenInventoryIds
    }.orEmpty()
    val targetId = AgentGuest.activeSteamAppId(activity, profileIds + inventoryIds)
    val game = targetId?.let { id ->
        games.firstOrNull { it.profileKey == id.toString() }
    }
    return targetId to game
}
