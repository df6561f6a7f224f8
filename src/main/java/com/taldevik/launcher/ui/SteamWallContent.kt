package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable

import com.taldevik.launcher.frontend.SteamFeatured

import java.io.File

/**
 * The capsule wall filled with the owned games and the featured set; nothing is pinned.
 */
@Composable
fun SteamWallContent(
    owned: List<Pair<Int, File>>,
    featured: List<SteamFeatured.Game>,
) {
    // Owned games fill the recent slot, and pinned is always empty here.
    CapsuleWall(emptyList(), owned = owned, featured = featured)
}
