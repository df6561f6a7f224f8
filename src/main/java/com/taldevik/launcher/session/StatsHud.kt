package com.taldevik.launcher.session

/**
 * Which stats HUD the overlay shows; [next] cycles through them in order.
 */
enum class StatsHud(val id: String) {
    BIG_FPS("bigfps"),
    FULL("full"),
    TILES("tiles"),
    RINGS("rings"),
    GRAPHS("graphs"),
    CORES("cores"),
    HEAT("heat"),
    GAME("game"),
    PACING("pacing"),
    NIGHT("night"),
    MEGA("mega");

    /**
     * The cycle follows declaration order, so reordering entries changes it; MEGA wraps to
     * BIG_FPS.
     */
    fun next() = entries[(ordinal + 1) % entries.size]

    companion object {
        /**
         * A null or unknown id gives BIG_FPS.
         */
        fun from(id: String?): StatsHud = entries.firstOrNull { it.id == id } ?: BIG_FPS
    }
}
