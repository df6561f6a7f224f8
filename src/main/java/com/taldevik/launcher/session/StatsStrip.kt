package com.taldevik.launcher.session

/**
 * In-session stats strip layout; [next] cycles through the four levels.
 */
enum class StatsStrip(val id: String) {
    LINE("line"),
    PANEL("panel"),
    TILES("tiles"),
    RINGS("rings");

    /**
     * RINGS wraps back to LINE.
     */
    fun next() = entries[(ordinal + 1) % entries.size]

    companion object {
        /**
         * A null or unknown id gives LINE.
         */
        fun from(id: String?): StatsStrip = entries.firstOrNull { it.id == id } ?: LINE
    }
}
