package com.taldevik.launcher.session

import android.content.Context
import android.util.Log
import com.taldevik.launcher.core.BackgroundAppLimit
import com.taldevik.launcher.core.DeviceSupport

/**
 * The launcher's persisted session preferences.
 */
object SessionPrefs {

    fun setHostVulkanApi(context: Context, api: String) {
        // The write is skipped when the stored value already matches.
        if (api != hostVulkanApi(context)) {
            prefs(context).edit().putString("hostVulkanApi", api).apply()
        }
    }

    /** Persisted: the bridge fell back to another driver route. */
    fun bridgeFellBack(context: Context) = prefs(context).getBoolean("bridgeFellBack", false)

    /** True when the most recent bridge fallback was a low-memory one. */
    fun bridgeFellBackForMemory(context: Context):
    Boolean = prefs(context).getString("bridgeFallbackReason", "") == "memory"

    /**
     * The reason is stored only while the fallback is on; turning it off clears the reason to "".
     */
    fun setBridgeFellBack(
        context: Context,
        on: Boolean,
        reason: String = "",
    ) { prefs(context).edit().putBoolean("bridgeFellBack", on).putString("bridgeFallbackReason", if (on) reason else "").apply() }

    /** Whether the Steam game session composites framebuffers on the GPU.
     *  ON by default where allowed; forced OFF (and cleared) where not. */
    fun steamGpuCompositing(context: Context): Boolean {
        // Where compositing is not allowed, a stored true is overwritten with false and the read
        // is always false, whatever was saved earlier.
        if (!steamGpuCompositingAllowed()) {
            if (prefs(context).getBoolean("steamGpuCompositing", false)) {
                prefs(context).edit().putBoolean("steamGpuCompositing", false).apply()
            }
            return false
        }
        // Where allowed, a missing key reads as true.
        return prefs(context).getBoolean("steamGpuCompositing", true)
    }

    /** GPU compositing is not offered on Adreno or Mali devices. */
    fun steamGpuCompositingAllowed(): Boolean = !DeviceSupport.adreno() && !DeviceSupport.mali()

    /**
     * The stored value is false whenever compositing is disallowed, even if on is true.
     */
    fun setSteamGpuCompositing(
        context: Context,
        on: Boolean,
    ) { prefs(context).edit().putBoolean("steamGpuCompositing", on && steamGpuCompositingAllowed()).apply() }

    /** Set when a game session was ended for low memory. One-shot: [takeMemoryKillNotice]
     *  clears it once read. */
    fun takeMemoryKillNotice(context: Context): Boolean {
        // The flag is cleared only when it was set, so a read that finds it set returns true once
        // and later reads return false.
        val on = prefs(context).getBoolean("memoryKillNotice", false)
        if (on) {
            prefs(context).edit().putBoolean("memoryKillNotice", false).apply()
        }
        return on
    }

    fun setMemoryKillNotice(
        context: Context,
        on: Boolean,
    ) { prefs(context).edit().putBoolean("memoryKillNotice", on).apply() }

    /**
     * The route "Auto" settled on for Mali, or "" if none has been recorded.
     */
    fun maliFallbackByAuto(context: Context) = prefs(context).getString("maliFallbackByAuto", "") ?: ""

    /**
     * Whether any Mali fallback route has ever been recorded — tells "never recorded" apart from
     * a recorded empty route, which [maliFallbackByAuto] alone cannot distinguish.
     */
    fun maliFallbackKnown(context: Context) = prefs(context).contains("maliFallbackByAuto")

    fun setMaliFallbackByAuto(
        context: Context,
        route: String,
    ) { prefs(context).edit().putString("maliFallbackByAuto", route).apply() }

    fun setVenus(context: Context, on: Boolean) = prefs(context).edit().putBoolean("venus", on).apply()

    /**
     * The key is removed rather than set to false, so the store no longer holds any value for it.
     */
    fun clearVenus(context: Context) = prefs(context).edit().remove("venus").apply()

    /**
     * Changing the bridge switch always resets the fallback flag, whatever the new value is.
     */
    fun setVkBridge(context: Context, on: Boolean) = prefs(context).edit()
        .putBoolean("vkBridge", on).putBoolean("bridgeFellBack", false).apply()

    /**
     * Opt-in for the DXVK family inside the Bridge; off by default.
     */
    @JvmStatic
    fun bridgeProtonDxvk(context: Context) = prefs(context).getBoolean("bridgeProtonDxvk", false)

    fun setBridgeProtonDxvk(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean("bridgeProtonDxvk", on).apply()

    /**
     * The Bridge mode: Safe (true, the default) vs Performance (false).
     */
    @JvmStatic
    fun vkBridgeSafe(context: Context) = prefs(context).getBoolean("vkBridgeSafe", true)

    fun setVkBridgeSafe(
        context: Context,
        on: Boolean,
    ) { prefs(context).edit().putBoolean("vkBridgeSafe", on).apply() }

    /** The Bridge mode as a string: "safe"/"performance". */
    @JvmStatic
    fun vkBridgeMode(context: Context) = if (vkBridgeSafe(context)) "safe" else "performance"

    fun setZinkLazy(
        context: Context,
        on: Boolean,
    ) { prefs(context).edit().putBoolean("zinkLazy", on).apply() }

    /**
     * The chosen Android driver id; "" means Auto.
     */
    @JvmStatic
    fun androidDriver(context: Context) = prefs(context).getString("androidDriver", "") ?: ""

    @JvmStatic
    fun setAndroidDriver(
        context: Context,
        id: String,
    ) { prefs(context).edit().putString("androidDriver", id).apply() }

    /** The global ROMs folder pick; "" when none is set. */
    fun romsDir(context: Context): String = prefs(context).getString("romsDir", "") ?: ""

    fun setRomsDir(
        context: Context,
        path: String,
    ) { prefs(context).edit().putString("romsDir", path).apply() }

    /**
     * The logs switch. Default ON.
     */
    fun logsEnabled(context: Context): Boolean = prefs(context).getBoolean("logs", true)

    /**
     * Both log setters lock on GameEnvironmentStore, so reading the old effective state, writing
     * the switch and publishing cannot interleave between the two switches.
     */
    fun setLogsEnabled(
        context: Context,
        on: Boolean,
    ): Boolean = synchronized(GameEnvironmentStore) {
        // newEffective overrides only this switch; the other switch is read from the stored
        // preferences.
        val applied = setLogPreference(
            context = context,
            key = "logs",
            oldValue = logsEnabled(context),
            newValue = on,
            newEffective = gameDebugLogsEffective(context, logs = on),
        )
        // The watermark is notified only when the change applied, including the unchanged case
        // that returns true.
        if (applied) BuildWatermarkSetting.notifyChanged(context)
        applied
    }

    /** Game debug logging switch; default OFF. */
    fun gameDebugLogsEnabled(context: Context): Boolean = prefs(context).getBoolean("gameDebugLogsEnabled", false)

    fun setGameDebugLogsEnabled(
        context: Context,
        on: Boolean,
    ): Boolean = synchronized(GameEnvironmentStore) {
        val applied = setLogPreference(
            context = context,
            key = "gameDebugLogsEnabled",
            oldValue = gameDebugLogsEnabled(context),
            newValue = on,
            newEffective = gameDebugLogsEffective(context, gameLogs = on),
        )
        if (applied) BuildWatermarkSetting.notifyChanged(context)
        applied
    }

    /**
     * Expiry writes with apply() and publishes nothing; the watermark notification is wrapped so a
     * failure there cannot escape to the caller.
     */
    internal fun expireGameDebugLogs(context: Context) {
        prefs(context).edit().putBoolean("gameDebugLogsEnabled", false).apply()
        runCatching { BuildWatermarkSetting.notifyChanged(context) }
    }

    /**
     * Persists a log switch and republishes the game environment when the effective
     * diagnostics state changes, rolling back on failure. Returns whether it applied.
     */
    private fun setLogPreference(
        context: Context,
        key: String,
        oldValue: Boolean,
        newValue: Boolean,
        newEffective: Boolean,
    ): Boolean {
        // An unchanged value counts as applied without writing, so callers still run their success
        // path.
        if (oldValue == newValue) return true
        val preferences = prefs(context)
        val oldEffective = gameDebugLogsEffective(context)

        // When the effective state does not change, nothing is published; commit() is used instead
        // of apply() because its result decides success, and a failed write is followed by writing
        // the old value back.
        if (oldEffective == newEffective) {
            if (preferences.edit().putBoolean(key, newValue).commit()) return true
            preferences.edit().putBoolean(key, oldValue).commit()
            return false
        }

        // Turning diagnostics off: publish the disabled state before persisting the switch.
        if (oldEffective && !newEffective) {
            try {
                // A publish failure here returns false before anything is written, so the stored
                // switch is left untouched.
                publishLogPreference(context, enabled = false)
            } catch (cause: Exception) {
                Log.e("GameEnvironment", "Could not disable game diagnostics", cause)
                return false
            }
            // If persisting fails after the disabled state was published, the old value is written
            // back and the old effective state is republished, so the store and the published
            // environment stay in agreement.
            if (preferences.edit().putBoolean(key, newValue).commit()) return true
            preferences.edit().putBoolean(key, oldValue).commit()
            runCatching { publishLogPreference(context, oldEffective) }
                .onFailure { Log.e("GameEnvironment", "Could not restore game diagnostics", it) }
            return false
        }

        // Turning diagnostics on (or keeping them on) persists the switch first and publishes
        // after, so the published state never runs ahead of what is stored.
        if (!preferences.edit().putBoolean(key, newValue).commit()) {
            preferences.edit().putBoolean(key, oldValue).commit()
            return false
        }
        try {
            publishLogPreference(context, enabled = newEffective)
            return true
        } catch (cause: Exception) {
            // Roll the preference back when publishing fails.
            preferences.edit().putBoolean(key, oldValue).commit()
            // The rollback republishes the previous effective state and only logs if that also
            // fails, so the original publish error is still reported and the call returns false.
            runCatching { publishLogPreference(context, oldEffective) }
                .onFailure { Log.e("GameEnvironment", "Could not restore game diagnostics", it) }
            Log.e("GameEnvironment", "Could not update game diagnostics", cause)
            return false
        }
    }

    private fun publishLogPreference(
        context: Context,
        enabled: Boolean,
    ) {
        GameEnvironmentStore.publish(context, enabled = enabled)
    }

    /** Detailed graphics logging; default OFF. */
    fun detailedGraphicsLogs(context: Context) = prefs(context).getBoolean("detailedGraphicsLogs", false)

    fun setDetailedGraphicsLogs(
        context: Context,
        on: Boolean,
    ) = prefs(context).edit().putBoolean("detailedGraphicsLogs", on).apply()

    /**
     * Whether game diagnostics are effective for newly spawned game processes: an active
     * enhanced-diagnostics session, or both log switches on with the current session's logs retained.
     */
    internal fun gameDebugLogsEffective(
        context: Context,
        logs: Boolean = logsEnabled(context),
        gameLogs: Boolean = gameDebugLogsEnabled(context),
    ): Boolean = EnhancedDiagnostics.isCurrentSessionActive(context) ||
        (logs && gameLogs && SessionPaths.currentSessionLogsRetained(context))

    /** One-time Battle.net "no Steam" flag; once set it stays set. */
    fun battleNetNoSteamSet(context: Context) = prefs(context).getBoolean("battleNetNoSteamSet", false)

    /**
     * Only true is ever written, so nothing here unsets the flag.
     */
    fun setBattleNetNoSteamSet(context: Context) = prefs(context).edit().putBoolean("battleNetNoSteamSet", true).apply()

    /** The Battle.net folder remembered for `code`, or null if none was chosen. */
    fun battleNetFolder(
        context: Context,
        code: String,
    ): String? = prefs(context).getString("battleNetFolder:$code", null)

    /**
     * Folders are kept per code under "battleNetFolder:<code>", so each code has its own entry.
     */
    fun setBattleNetFolder(
        context: Context,
        code: String,
        path: String,
    ) { prefs(context).edit().putString("battleNetFolder:$code", path).apply() }

    /** Default-OFF "Clear cached apps" switch. */
    fun clearCachedApps(context: Context) = prefs(context).getBoolean("clearCachedApps", false)

    fun setClearCachedApps(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean("clearCachedApps", on).apply()

    /**
     * How many backgrounded app processes may stay resident beyond the game.
     * `-1` is the default; a stored value outside [BackgroundAppLimit.CHOICES] reads as `-1`.
     */
    fun backgroundAppLimit(context: Context): Int = prefs(context).getInt("backgroundAppLimit", -1).takeIf { it in BackgroundAppLimit.CHOICES } ?: -1

    fun setBackgroundAppLimit(
        context: Context,
        limit: Int,
    ) {
        // Values outside CHOICES throw IllegalArgumentException instead of being stored; the
        // reader also maps any such stored value to -1.
        require(limit in BackgroundAppLimit.CHOICES)
        prefs(context).edit().putInt("backgroundAppLimit", limit).apply()
    }

    /**
     * The FPS + memory read-out mode: "off", "simple" or "advanced". Defaults to "off";
     * any unknown stored value reads as "off".
     */
    fun memoryHud(context: Context): String = prefs(context).getString("memoryHud", "off")?.takeIf { it == "simple" || it == "advanced" } ?: "off"

    fun setMemoryHud(
        context: Context,
        value: String,
    ) {
        // Anything other than the three modes throws instead of being stored; the reader maps
        // unknown stored values to "off".
        require(value == "off" || value == "simple" || value == "advanced")
        prefs(context).edit().putString("memoryHud", value).apply()
    }

    /**
     * Storage diagnostics overlay switch. Default OFF.
     */
    fun storageDiagnosticsEnabled(context: Context): Boolean = prefs(context).getBoolean("storageDiagnostics", false)

    fun setStorageDiagnosticsEnabled(
        context: Context,
        on: Boolean,
    ) = prefs(context).edit().putBoolean("storageDiagnostics", on).apply()

    /**
     * The "VAC diagnostics" switch. Default OFF.
     */
    fun vacDiagnostics(context: Context): Boolean = prefs(context).getBoolean("vac_diagnostics", false)

    fun setVacDiagnostics(
        context: Context,
        on: Boolean,
    ) = prefs(context).edit().putBoolean("vac_diagnostics", on).apply()

    /** The build watermark setting is owned by [BuildWatermarkSetting]. */
    fun buildWatermarkEnabled(context: Context): Boolean = BuildWatermarkSetting.enabled(context)

    fun setBuildWatermarkEnabled(
        context: Context,
        on: Boolean,
    ) = BuildWatermarkSetting.setEnabled(context, on)

    /**
     * The stored resolution cap (a height) for a scope; 720 by default.
     */
    private fun resolutionCap(
        context: Context,
        mode: String,
    ): Int = prefs(context).getInt("resolutionCap.$mode", 720)

    /** Has this scope explicitly chosen a resolution? Includes the legacy cap and custom resolution. */
    fun resolutionChosen(
        context: Context,
        mode: String,
        portrait: Boolean = false,
    ) = prefs(context).contains("displayResolution.$mode") ||
        prefs(context).contains("resolutionCap.$mode") ||
        customResolution(context, mode) != null ||
        (portrait && prefs(context).contains("displayResolution.portrait.$mode"))

    fun resolutionChoice(
        context: Context,
        mode: String,
        panel: Pair<Int, Int>,
        portrait: Boolean = false,
    ): String = SessionDisplay.effectiveChoice(
        resolutionStored(context, mode, panel, false),
        resolutionStored(context, mode, panel, true),
        portrait,
    )

    /** Follow scales for the landscape and portrait choices. */
    fun followScales(
        context: Context,
        mode: String,
        panel: Pair<Int, Int>,
    ): Pair<Float, Float> = SessionDisplay.followScale(resolutionChoice(context, mode, panel, false)) to
        SessionDisplay.followScale(resolutionChoice(context, mode, panel, true))

    /** Stored resolution per orientation. Portrait defaults to "1280x800" for Steam and
     *  "link/landscape" otherwise. */
    fun resolutionStored(
        context: Context,
        mode: String,
        panel: Pair<Int, Int>,
        portrait: Boolean,
    ): String {
        // Landscape has its own path, which also handles the legacy cap and custom-resolution
        // keys.
        if (!portrait) return landscapeResolutionStored(context, mode, panel)
        val default = if (mode == "steam") "1280x800" else "link/landscape"
        // policies and presets pass through verbatim; anything else must parse as a resolution
        val stored = prefs(context).getString("displayResolution.portrait.$mode", null)
            ?: return default
        // Policy values, follow values and presets are returned exactly as stored, without
        // parsing.
        if (stored == "link/landscape" || stored == "screen" ||
            SessionDisplay.isFollow(stored) || SessionDisplay.presetHeight(stored) != null
        ) {
            return stored
        }
        // A stored value that parses neither directly nor swapped falls back to the orientation
        // default rather than being returned raw.
        return parseOrientedResolution(stored)?.let { (w, h) -> "${w}x$h" } ?: default
    }

    /** Parses "WxH"; failing that, parses the two parts swapped and swaps the result back. */
    fun parseOrientedResolution(text: String): Pair<Int, Int>? = parseResolution(text)
        ?: text.trim().split('x', 'X', '×', '*').takeIf { it.size == 2 }
            ?.let { parseResolution("${it[1]}x${it[0]}")?.let { (w, h) -> h to w } }

    /** The stored landscape resolution; legacy forms normalize through resolve(). */
    private fun landscapeResolutionStored(
        context: Context,
        mode: String,
        panel: Pair<Int, Int>,
    ): String {
        // A stored landscape value takes precedence over the legacy cap, shape and custom
        // resolution.
        val stored = prefs(context).getString("displayResolution.$mode", null)
        if (stored != null) {
            // Policies, follow values and presets pass through verbatim.
            if (stored == "screen" || stored == "link/portrait" ||
                SessionDisplay.isFollow(stored) || SessionDisplay.presetHeight(stored) != null
            ) {
                return stored
            }
            // a literal WxH is returned in normalized form
            parseResolution(stored)?.let { (w, h) -> return "${w}x$h" }
        }
        // With no resolution choice and no "shape" key, the result is "720p" without calling
        // resolve().
        if (!resolutionChosen(context, mode) && !prefs(context).contains("shape")) return "720p"
        val custom = customResolution(context, mode)
        // When no cap is stored, resolutionCap supplies 720.
        val resolved = SessionDisplay.resolve(panel, resolutionCap(context, mode), shapeMode(context), custom)
        // A result equal to the panel's screen size is reported as the "screen" policy instead of
        // as a size.
        if (resolved == SessionDisplay.screenSize(panel)) return "screen"
        // without a custom resolution, a result equal to the "auto" preset of its height shows as "<height>p"
        return if (custom == null && resolved == SessionDisplay.resolve(panel, resolved.second, "auto")) {
            "${resolved.second}p"
        } else {
            "${resolved.first}x${resolved.second}"
        }
    }
}
