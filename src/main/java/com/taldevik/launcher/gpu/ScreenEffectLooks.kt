/*
 * Defines the fixed screen-effect presets and maps a current effects-and-upscaler setting back to
 * one of them. Each Look pairs a ScreenEffects value with an upscaler code, or with null to accept
 * any code. match scans LOOKS in order and returns the first preset whose effects compare equal
 * and whose code is null or equal to the one given.
 */
package com.taldevik.launcher.gpu

import com.taldevik.launcher.R

/** The screen-effects presets offered in the drawer. */
object ScreenEffectLooks {
    // Upscaler codes, as SessionPrefs stores them.
    private const val NEAREST = 2
    private const val FSR = 4
    private const val GSR_QUALITY = 8
    private const val SHARPEN = 6

    /**
     * List order decides ties. ScreenEffects() with code 6 gives "competitive", and with code 4 it
     * matches nothing and gives null. Equality covers every field, fxaa included, so fxaa=true
     * with aaMode 0 matches no preset.
     */
    val LOOKS: List<Look> = listOf(
        Look("game-clarity", R.string.look_game_clarity, R.string.look_game_clarity_desc, ScreenEffects(aaMode = 2), SHARPEN),
        Look("competitive", R.string.look_competitive, R.string.look_competitive_desc, ScreenEffects(), SHARPEN),
        Look("upscale-sharp", R.string.look_upscale_sharp, R.string.look_upscale_sharp_desc, ScreenEffects(), GSR_QUALITY),
        Look("adaptive-sharpen", R.string.look_adaptive_sharpen, R.string.look_adaptive_sharpen_desc, ScreenEffects(aaMode = 1), FSR),
        Look("pixel-clean", R.string.look_pixel_clean, R.string.look_pixel_clean_desc, ScreenEffects(), NEAREST),
        Look("vivid", R.string.look_vivid, R.string.look_vivid_desc, ScreenEffects(hdr = true), null),
        Look("cinematic", R.string.look_cinematic, R.string.look_cinematic_desc, ScreenEffects(aaMode = 2, hdr = true), null),
        Look("filmic", R.string.look_filmic, R.string.look_filmic_desc, ScreenEffects(aaMode = 1, ntsc = true, hdr = true), null),
        Look("anime-edge", R.string.look_anime_edge, R.string.look_anime_edge_desc, ScreenEffects(aaMode = 1, toon = true), null),
        Look("arcade", R.string.look_arcade, R.string.look_arcade_desc, ScreenEffects(crt = true), NEAREST),
        Look("retro-crt", R.string.look_retro_crt, R.string.look_retro_crt_desc, ScreenEffects(crt = true, ntsc = true), null),
    )

    /** The preset [effects] and [upscaler] amount to, or null for a custom mix. */
    fun match(effects: ScreenEffects, upscaler: Int): Look? =
        LOOKS.firstOrNull { it.effects == effects && (it.scalingMode == null || it.scalingMode == upscaler) }
}
