package com.taldevik.launcher.session

object TurnipEnvironment {
    /** Variable that carries the game's `TU_DEBUG` value. */
    const val GAME_TU_DEBUG = "TALDEVIK_GAME_TU_DEBUG"

    /**
     * The game's [GAME_TU_DEBUG] setting: nothing when [extra] already sets `TU_DEBUG=`, otherwise
     * [tuOverride], or `sysmem` when the Turnip driver or sysmem is on, or an empty value.
     */
    fun gameEnvironment(
        tuOverride: String?,
        tuDriver: Boolean,
        tuSysmem: Boolean,
        extra: List<String>,
    ): List<String> {
        val value = when {
            // A `TU_DEBUG=` in extra returns straight away, so no game value is added beside it.
            extra.any { it.startsWith("TU_DEBUG=") } -> return emptyList()
            tuOverride != null -> tuOverride
            tuDriver || tuSysmem -> "sysmem"
            else -> ""
        }
        // Even an empty value is emitted, as `TALDEVIK_GAME_TU_DEBUG=`.
        return listOf("$GAME_TU_DEBUG=$value")
    }
}
