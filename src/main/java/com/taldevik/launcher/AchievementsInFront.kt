/*
 * Holds one achievement shown up front: its game, title and optional progress pair.
 */
package com.taldevik.launcher

import com.taldevik.launcher.stores.StoreAchievements

internal class AchievementsInFront(val game: StoreAchievements.Game, val title: String, val progress: Pair<Int, Int>?)
