package com.taldevik.launcher.gpu

import com.taldevik.launcher.wayland.WaylandCompositor
import org.json.JSONObject

/**
 * Post-processing the compositor applies to the game picture. [aaMode] is 0 (off), 1 (FXAA) or
 * 2 (SMAA); [fxaa] is the older FXAA switch and counts as mode 1.
 */
data class ScreenEffects(
    val fxaa: Boolean = false,
    val aaMode: Int = 0,
    val toon: Boolean = false,
    val crt: Boolean = false,
    val ntsc: Boolean = false,
    val hdr: Boolean = false,
) {
    fun encode(): JSONObject = JSONObject()
        .put("fxaa", fxaa)
        .put("aaMode", aaMode)
        .put("toon", toon)
        .put("crt", crt)
        .put("ntsc", ntsc)
        .put("hdr", hdr)

    /** Sends these effects and the [upscaler] mode to the compositor. */
    fun push(upscaler: Int) {
        val aa = if (aaMode == 0 && fxaa) 1 else aaMode
        WaylandCompositor.nativeSetUpscaler(upscaler)
        WaylandCompositor.nativeSetScreenEffects(aa.toFloat(), 0f, 0f, 0f, toon, crt, ntsc, hdr)
    }

    companion object {
        val OFF = ScreenEffects()

        fun decode(json: JSONObject): ScreenEffects = ScreenEffects(
            fxaa = json.optBoolean("fxaa"),
            aaMode = json.optInt("aaMode"),
            toon = json.optBoolean("toon"),
            crt = json.optBoolean("crt"),
            ntsc = json.optBoolean("ntsc"),
            hdr = json.optBoolean("hdr"),
        )
    }
}
