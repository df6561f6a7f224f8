package com.taldevik.launcher.gpu

import com.taldevik.launcher.wayland.WaylandCompositor
import org.json.JSONObject

/**
 * Side-by-side stereo output for a phone viewer or display glasses. [source] 0 is the game's flat
 * picture split for both eyes and 1 is SteamVR's stereo picture; [viewer] is a [Viewer] id.
 */
data class Cardboard(
    val enabled: Boolean = false,
    val source: Int = 0,
    val viewer: Int = Viewer.CARDBOARD.id,
    val headTracking: Boolean = false,
    /** Distance between the eyes, in metres. */
    val ipd: Float = 0.064f,
    /** Picture scale inside each eye. */
    val zoom: Float = 1f,
) {
    enum class Viewer(val id: Int) {
        CARDBOARD(0),
        VITURE(1),
    }

    fun encode(): JSONObject = JSONObject()
        .put("enabled", enabled)
        .put("source", source)
        .put("viewer", viewer)
        .put("headTracking", headTracking)
        .put("ipd", ipd.toDouble())
        .put("zoom", zoom.toDouble())

    /**
     * Sends the stereo setup to the compositor for a panel of [widthMm] x [heightMm] at
     * [refreshHz]; [fovDeg] is the glasses' vertical field of view, or 0 to use the lens model.
     */
    fun push(widthMm: Float, heightMm: Float, fovDeg: Float, refreshHz: Float) {
        WaylandCompositor.nativeSetCardboard(
            enabled, viewer, ipd, widthMm, heightMm, fovDeg, refreshHz, source.toFloat(), 0f, 0f, headTracking, zoom,
        )
    }

    companion object {
        val OFF = Cardboard()

        fun decode(json: JSONObject): Cardboard = Cardboard(
            enabled = json.optBoolean("enabled"),
            source = json.optInt("source"),
            viewer = json.optInt("viewer", Viewer.CARDBOARD.id),
            headTracking = json.optBoolean("headTracking"),
            ipd = json.optDouble("ipd", 0.064).toFloat(),
            zoom = json.optDouble("zoom", 1.0).toFloat(),
        )
    }
}
