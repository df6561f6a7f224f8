/*
 * Chooses the Glasses tab body from the tab key: "controllers" shows the controller groups, and
 * any other key shows the glasses groups for that tab. Each branch gets its own remembered menu
 * host.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.taldevik.launcher.glasses.GlassesMenuMirror
import com.taldevik.launcher.glasses.GlassesSettings
import com.taldevik.launcher.glasses.GlassesState

/** The Glasses tab content: the controller groups for "controllers", the glasses groups otherwise. */
@Composable
fun GlassesTabContent(
    tab: String,
    glasses: GlassesState,
    glassesSettings: GlassesSettings,
) {
    if (tab == "controllers") {
        VrControllerGroups(rememberMenuHost())
    } else {
        // The recenter callback is remembered with GlassesMenuMirror as its key, so the same
        // GlassesRecenterFunction instance is reused across recompositions.
        GlassesGroups(
            host = rememberMenuHost(),
            g = glasses,
            s = glassesSettings,
            onRecenter = remember(GlassesMenuMirror) { GlassesRecenterFunction(GlassesMenuMirror) },
            usesGlassesArg = false,
            tab = tab,
        )
    }
}
