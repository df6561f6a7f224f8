package com.taldevik.launcher.hud

/** The screen edge the HUD is docked to as a small tab; [NONE] when it floats. */
enum class TaldeVikHudDock(val token: String) {
    NONE("none"),
    LEFT("left"),
    RIGHT("right"),
    TOP("top"),
    BOTTOM("bottom");

    companion object {
        /** The dock of a stored [token]; NONE for null or an unknown one. */
        fun from(token: String?): TaldeVikHudDock = entries.firstOrNull { it.token.equals(token, true) } ?: NONE
    }
}
