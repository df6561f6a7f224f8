package com.taldevik.launcher.core

/**
 * The environment the guest gives games: the default profile's settings and each game's own,
 * keyed by scope (a Steam app id or another launcher key). The store that reads and publishes it
 * is session.GameEnvironmentStore.
 */
object GameEnvironment {
    /** Per-game keys. */
    const val NO_STEAM = "noSteam"
    const val RESOLUTION = "resolution"
    const val FEX_PRESET = "fexPreset"
    const val DIRECT_CONTROLLER = "directController"

    data class Config(
        /** The default profile's settings (variable name to value). */
        val defaults: Map<String, String> = emptyMap(),
        /** Each game's settings by scope. */
        val games: Map<String, Map<String, String>> = emptyMap(),
    )

    private val SCOPE = Regex("[A-Za-z0-9._:-]{1,128}")

    /** A scope is a short key of letters, digits and . _ : -, which is safe in file and variable names. */
    fun validScope(scope: String): Boolean = SCOPE.matches(scope)

    /** Whether the game under [scope] starts without Steam. */
    fun gameNoSteam(config: Config, scope: String): Boolean =
        config.games[scope]?.get(NO_STEAM) == "1"

    /** The game's own resolution choice, or null when it follows the default. */
    fun gameResolution(config: Config, scope: String): GameResolution.Choice? =
        GameResolution.parse(config.games[scope]?.get(RESOLUTION))
}
