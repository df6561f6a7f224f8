package com.taldevik.launcher.glasses

import com.taldevik.launcher.gpu.Cardboard
import kotlin.math.roundToInt

/**
 * What the glasses show and at which rate, worked out from their state, the user's settings and
 * whether SteamVR runs.
 */
object GlassesRendering {
    /** The picture on the glasses. */
    enum class Picture {
        /** The game as a flat 2D picture. */
        FLAT,
        /** SteamVR's (or the game's) picture, one view per eye. */
        STEREO,
        /** The flat picture shown to both eyes in side-by-side mode. */
        DUPLICATED,
        /** The flat picture on a screen that stays put in space while the head turns. */
        VIRTUAL_SCREEN,
    }

    /** Whether the game is shown on the glasses: an output on them, or SteamVR driving them. */
    fun usesGlasses(state: GlassesState, outputOnGlasses: Boolean, steamVrRunning: Boolean): Boolean =
        state.usable && (outputOnGlasses || steamVrRunning)

    /** The picture for [settings]; without side-by-side 3D it is always flat. */
    fun picture(settings: GlassesSettings, sbs: Boolean, steamVrRunning: Boolean): Picture = when {
        !sbs -> Picture.FLAT
        steamVrRunning -> Picture.STEREO
        settings.screen3dof -> Picture.VIRTUAL_SCREEN
        settings.picture3d == 1 -> Picture.STEREO
        settings.picture3d == 2 -> Picture.DUPLICATED
        else -> Picture.FLAT
    }

    /** The refresh rates the glasses offer in their current mode, lowest first. */
    fun refreshRates(settings: GlassesSettings, state: GlassesState): List<Int> {
        val display = Glasses.glassesDisplay()
        val rates = display?.supportedModes.orEmpty()
            .filter { state.width <= 0 || it.physicalWidth == state.width && it.physicalHeight == state.height }
            .map { it.refreshRate.roundToInt() }
            .toMutableSet()
        // 30 Hz is only offered while the game is not on the glasses (the phone mirrors to them).
        if (state.supports30Hz && !settings.gameOnGlasses) rates += 30
        if (rates.isEmpty()) rates += state.hz.takeIf { it > 0 } ?: 60
        return rates.sorted()
    }

    /** The chosen rate for the current mode, or the glasses' own when the choice is not offered. */
    fun outputHz(settings: GlassesSettings, state: GlassesState): Int {
        val rates = refreshRates(settings, state)
        val chosen = if (state.sbs) settings.sbsHz else settings.refreshHz
        return chosen.takeIf { it in rates } ?: state.hz.takeIf { it in rates } ?: rates.last()
    }

    /**
     * The phone's refresh cap while its picture is mirrored to the glasses (no screen of their
     * own), so the mirror gets whole frames; 0 means no cap.
     */
    fun mirrorRefreshLimit(settings: GlassesSettings, state: GlassesState, hasScreen: Boolean): Int =
        if (hasScreen || !state.usable || settings.gameOnGlasses) 0 else outputHz(settings, state)

    /** The stereo setup to use: the glasses' picture decides it while they show the game. */
    fun cardboard(
        cardboard: Cardboard,
        settings: GlassesSettings,
        state: GlassesState,
        hasScreen: Boolean,
        steamVrRunning: Boolean,
    ): Cardboard {
        if (!usesGlasses(state, hasScreen, steamVrRunning)) return cardboard
        return when (picture(settings, state.sbs, steamVrRunning)) {
            Picture.FLAT -> cardboard.copy(enabled = false)
            Picture.DUPLICATED -> cardboard.copy(enabled = true, source = 0, headTracking = false)
            Picture.STEREO -> cardboard.copy(
                enabled = true,
                source = if (steamVrRunning) 1 else 0,
                headTracking = settings.headTracking,
            )
            Picture.VIRTUAL_SCREEN -> cardboard.copy(enabled = true, source = 0, headTracking = true)
        }
    }
}
