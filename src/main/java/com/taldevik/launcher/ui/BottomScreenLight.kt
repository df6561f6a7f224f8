package com.taldevik.launcher.ui

import com.taldevik.launcher.input.SecondScreenMode

/** Brightness levels of the bottom screen. */
enum class BottomScreenLight(val brightness: Float) {
    /** Full brightness. */
    ON(-1f),
    /** Dimmed. */
    DIM(0.05f),
    /** Off. */
    OFF(0f);

    /**
     * DIM_AFTER_MS is one minute (60 000 ms). autoDims is true for DASHBOARD only and false for
     * every other mode.
     */
    companion object {
        /** After this long, the bottom light dims. */
        const val DIM_AFTER_MS = 60_000L

        /** Only the dashboard mode dims automatically. */
        fun autoDims(mode: SecondScreenMode) = mode == SecondScreenMode.DASHBOARD
    }
}
