/*
 * Provides two pieces of the Steam home screen: a capsule wall built from owned library art and
 * featured games, and the body of a bottom tab. The "controllers" tab shows VR controller groups,
 * and any other tab shows glasses groups for that tab.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.taldevik.launcher.frontend.SteamFeatured
import com.taldevik.launcher.glasses.GlassesMenuMirror
import com.taldevik.launcher.glasses.GlassesSettings
import com.taldevik.launcher.glasses.GlassesState
import java.io.File

/** The capsule wall over the owned library art and the featured games. */
@Composable
internal fun steamCapsuleContent(featured: List<SteamFeatured.Game>, owned: State<List<Pair<Int, File>>>): @Composable () -> Unit {
    return {
        // Reading owned.value inside the returned lambda means the wall recomposes when that state
        // changes.
        CapsuleWall(emptyList(), owned = owned.value, featured = featured)
    }
}

@Composable
internal fun bottomTabContent(tab: String, glasses: GlassesState, glassesSettings: GlassesSettings) {
    if (tab == "controllers") {
        VrControllerGroups(host = rememberMenuHost())
    } else {
        val host = rememberMenuHost()
        val recenter = GlassesMenuMirror::recenter
        GlassesGroups(host = host, g = glasses, s = glassesSettings, onRecenter = recenter, inSession = false, tab = tab)
    }
}
