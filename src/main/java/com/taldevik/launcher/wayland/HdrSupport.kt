package com.taldevik.launcher.wayland

import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Build
import android.view.Display

/** What the output display can do for HDR, as the compositor needs to know it. */
object HdrSupport {
    /** The display's HDR facts; [reason] says why it can't show HDR10, or is null when it can. */
    class Probe(
        val displayId: Int,
        val name: String,
        val formats: String,
        val hdr10: Boolean,
        val maxLuminance: Float,
        val maxAverageLuminance: Float,
        val minLuminance: Float,
        val ratioAvailable: Boolean,
        val ratio: Float,
        val reason: String?,
    )

    /** Probes [display], or the default display when null. */
    fun probe(context: Context, display: Display?): Probe {
        val target = display ?: context.getSystemService(DisplayManager::class.java)?.getDisplay(Display.DEFAULT_DISPLAY)
            ?: return Probe(-1, "", "", false, 0f, 0f, 0f, false, 1f, "no display")
        @Suppress("DEPRECATION")
        val caps = target.hdrCapabilities
        @Suppress("DEPRECATION")
        val types = caps?.supportedHdrTypes ?: IntArray(0)
        val hdr10 = Display.HdrCapabilities.HDR_TYPE_HDR10 in types
        val ratioAvailable = Build.VERSION.SDK_INT >= 34 && target.isHdrSdrRatioAvailable
        val ratio = if (ratioAvailable) target.hdrSdrRatio else 1f
        val reason = when {
            blocked(context) != null -> blocked(context)
            !hdr10 -> "the display has no HDR10 mode"
            else -> null
        }
        return Probe(
            target.displayId, target.name.orEmpty(), types.joinToString(","), hdr10,
            caps?.desiredMaxLuminance ?: 0f, caps?.desiredMaxAverageLuminance ?: 0f, caps?.desiredMinLuminance ?: 0f,
            ratioAvailable, ratio, reason,
        )
    }

    /** Why HDR can't be used on this device at all, or null. Android 14 brought the HDR/SDR ratio it needs. */
    fun blocked(context: Context): String? =
        if (Build.VERSION.SDK_INT < 34) "HDR output needs Android 14" else null
}
