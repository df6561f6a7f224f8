package com.taldevik.launcher.session

import android.content.Context
import com.taldevik.launcher.core.DeviceSupport
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.storage.SteamStorage
import java.io.File

internal object SessionPrefs {
    const val GPU_DRIVER_AUTO = "auto"

    private const val KEY_GPU_AUTO_INSTALLED = "gpuAutoInstalled"

    /** On PowerVR in automatic mode, clears the selected Linux and Android
     * drivers; with autoOwnedOnly, only the ones Automatic installed. */
    internal fun ensurePowerVrAutoDrivers(context: Context, powerVr: Boolean, autoOwnedOnly: Boolean) {
        // This applies only on PowerVR while the GPU mode is automatic. The empty string stored
        // below means autodetect (see displayDriverFromAuto).
        if (!powerVr || gpuDriverMode(context) != GPU_DRIVER_AUTO) return
        val autoOwned = gpuAutoInstalled(context)
        val editor = prefs(context).edit()
        // With autoOwnedOnly, a driver the user picked by hand is kept. Only ids recorded in
        // gpuAutoInstalled are cleared.
        if (!autoOwnedOnly || linuxDriver(context) in autoOwned) editor.putString("linuxDriver", "")
        if (!autoOwnedOnly || androidDriver(context) in autoOwned) editor.putString("androidDriver", "")
        // apply() runs even when neither driver changed. An empty edit commits nothing.
        editor.apply()
    }

    /** Catalog ids Automatic installed and selected. */
    fun gpuAutoInstalled(context: Context): Set<String> =
        prefs(context).getStringSet(KEY_GPU_AUTO_INSTALLED, emptySet()) ?: emptySet()

    fun setGpuAutoInstalled(context: Context, ids: Set<String>) {
        // A copy is stored, so later changes to the caller's set do not reach the saved value.
        prefs(context).edit().putStringSet(KEY_GPU_AUTO_INSTALLED, ids.toSet()).apply()
    }

    /** Whether the display uses a driver Automatic chose: the selected Android
     * driver is empty (autodetect), or the mode is automatic and the selected
     * id is one Automatic installed. */
    fun displayDriverFromAuto(context: Context): Boolean {
        // An empty selection counts as automatic in any mode. A non-empty id counts only while the
        // mode is automatic.
        val android = androidDriver(context)
        return android.isEmpty() ||
            (gpuDriverMode(context) == GPU_DRIVER_AUTO && android in gpuAutoInstalled(context))
    }

    private val picturePositions = setOf("top", "center", "bottom")

    private fun picturePositionKey(portrait: Boolean) =
        if (portrait) "picturePosition.portrait" else "picturePosition.landscape"

    /** Where the scaled game sits when it doesn't fill the display. Defaults by
     *  orientation: top in portrait, center in landscape. Per-orientation with a
     *  legacy single-key fallback. */
    fun picturePosition(context: Context, portrait: Boolean): String {
        val prefs = prefs(context)
        // The per-orientation key wins. Values outside picturePositions are ignored, as if the key
        // were absent.
        prefs.getString(picturePositionKey(portrait), null)
            ?.takeIf { it in picturePositions }?.let { return it }
        // The legacy single key applies to both orientations until each one gets its own value.
        return prefs.getString("picturePosition", null)?.takeIf { it in picturePositions }
            ?: if (portrait) "top" else "center"
    }

    fun setPicturePosition(context: Context, portrait: Boolean, position: String) {
        // Only top, center or bottom are accepted. Anything else throws IllegalArgumentException.
        require(position in picturePositions)
        // Only the per-orientation key is written. The legacy key remains as the fallback for the
        // other orientation.
        prefs(context).edit().putString(picturePositionKey(portrait), position).apply()
    }

    /** Integer scaling of the game image; off by default. */
    fun integerScaling(context: Context): Boolean =
        prefs(context).getBoolean("integerScaling", false)

    fun setIntegerScaling(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean("integerScaling", enabled).apply()
    }

    /** true (default): return to the menu when the game closes.
     *  false: stay on the Steam window. */
    fun returnAfterGame(context: Context): Boolean =
        prefs(context).getBoolean("returnAfterGame", true)

    /** Whether Steam Play fetches Valve's Proton on demand. On by default. */
    fun valveProtonOnDemand(context: Context): Boolean =
        prefs(context).getBoolean("valveProtonOnDemand", true)

    fun setValveProtonOnDemand(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean("valveProtonOnDemand", on).apply()
    }

    /**
     * Whether Steam Play tries our own Proton first: only while on-demand
     * Proton is on and it has not been declined.
     */
    fun ownProtonFirst(context: Context): Boolean =
        valveProtonOnDemand(context) && !ProtonExtras.declined(context)

    fun setReturnAfterGame(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean("returnAfterGame", on).apply()
    }

    /**
     * The marker file sits inside the Linux root, so it is gone whenever that root is removed.
     */
    private fun shaderPrecacheApplied(context: Context): File =
        File(LinuxRuntime.rootDir(context), "root/.dd-shader-precache-applied")

    /** The shader-precache choice still waiting to be applied, or null when
     * Steam's own config holds it. A marker file carrying the applied value
     * ("1"/"0") clears the pending choice once it matches. */
    fun pendingShaderPrecache(context: Context): Boolean? {
        // A missing pref with Steam's config present means Steam already owns the setting. Without
        // that config, the default true is stored so that there is a choice to apply.
        val prefs = prefs(context)
        if (!prefs.contains("shaderPrecache")) {
            // Once the marker has cleared the pref, this path returns null on later calls for as
            // long as the config exists.
            if (steamConfig(context).exists()) return null
            prefs.edit().putBoolean("shaderPrecache", true).apply()
        }
        val wanted = prefs.getBoolean("shaderPrecache", true)
        val applied = shaderPrecacheApplied(context)
        // A missing or unreadable marker means nothing has been applied yet, so the stored choice
        // stays pending.
        val marker = runCatching { applied.readText().trim() }.getOrNull() ?: return wanted
        // The marker is used once. If it does not match, the next call finds no marker and keeps
        // returning the wanted value.
        applied.delete()
        // For example, wanted true with marker "1" clears the pref, but marker "0" leaves the
        // choice pending.
        if (marker != if (wanted) "1" else "0") return wanted
        prefs.edit().remove("shaderPrecache").apply()
        return null
    }

    fun setShaderPrecache(context: Context, on: Boolean) {
        // The marker is deleted before the new value is stored, so a marker left from an earlier
        // choice cannot clear this one.
        shaderPrecacheApplied(context).delete()
        prefs(context).edit().putBoolean("shaderPrecache", on).apply()
    }

    /**
     * The path depends on steamClientArch, so a change of arch points at a different config file.
     */
    private fun steamConfig(context: Context): File =
        File(steamRoot(context, steamClientArch(context)), "config/config.vdf")

    /** The pending choice if there is one, else the value in Steam's config;
     * true when that can't be read. */
    fun shaderPrecache(context: Context): Boolean =
        pendingShaderPrecache(context)
            ?: runCatching { SteamStorage.shaderPrecache(steamConfig(context).readText()) }.getOrDefault(true)

    fun stretch16x9(context: Context): Boolean = prefs(context).getBoolean("stretch16x9", false)

    fun setStretch16x9(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean("stretch16x9", on).apply()

    fun avoidNotch(context: Context): Boolean = prefs(context).getBoolean("avoidNotch", false)

    fun setAvoidNotch(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean("avoidNotch", on).apply()

    fun directAudio(context: Context): Boolean = prefs(context).getBoolean("directAudio", true)

    fun setDirectAudio(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean("directAudio", on).apply()

    /**
     * Microphone access; off by default. The player is asked once, then the
     * answer is kept (see micAsked).
     */
    fun micEnabled(context: Context): Boolean = prefs(context).getBoolean("mic", false)

    fun micAsked(context: Context): Boolean = prefs(context).getBoolean("micAsked", false)

    fun bluetoothAsked(context: Context): Boolean = prefs(context).getBoolean("bluetoothAsked", false)

    fun setBluetoothAsked(context: Context) =
        prefs(context).edit().putBoolean("bluetoothAsked", true).apply()

    fun setMicAsked(context: Context) =
        prefs(context).edit().putBoolean("micAsked", true).apply()

    fun setMicEnabled(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean("mic", on).apply()

    fun wifiDiscoveryEnabled(context: Context): Boolean =
        prefs(context).getBoolean("wifiDiscovery", false)

    fun setWifiDiscoveryEnabled(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean("wifiDiscovery", on).apply()

    fun wifiDiscoveryAsked(context: Context): Boolean =
        prefs(context).getBoolean("wifiDiscoveryAsked", false)

    fun setWifiDiscoveryAsked(context: Context) =
        prefs(context).edit().putBoolean("wifiDiscoveryAsked", true).apply()

    /** Whether to override the automatic CPU pin for the Linux GUI children. */
    fun clientCpusOverride(context: Context): Boolean =
        prefs(context).getBoolean("clientCpusOverride", false)

    fun setClientCpusOverride(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean("clientCpusOverride", on).apply()
    }

    /** Logical-CPU spec spawned clients are pinned to. Stored as typed. */
    fun clientCpus(context: Context): String = prefs(context).getString("clientCpus", "") ?: ""

    /**
     * The spec is stored unparsed and unvalidated. An empty string is also the value returned when
     * nothing is set.
     */
    fun setClientCpus(context: Context, list: String) {
        prefs(context).edit().putString("clientCpus", list).apply()
    }

    /** The launching game's own cores, kept in their own pref. Setting them
     *  also publishes them to the game environment. */
    fun gameCpus(context: Context): String = prefs(context).getString("gameCpus", "") ?: ""

    fun setGameCpus(context: Context, list: String) {
        prefs(context).edit().putString("gameCpus", list).apply()
        // This runs after apply(), which updates the in-memory prefs at once, so reads made while
        // publishing see the new list.
        GameEnvironmentStore.publishGameCores(context)
    }

    /** Keeps Xalia out; on by default. */
    fun noXalia(context: Context): Boolean = prefs(context).getBoolean("noXalia", true)

    fun setNoXalia(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean("noXalia", on).apply()

    /*—— sync · GPU ————————————————————————————————————————————————————————————*/

    /** NTSYNC; on by default. */
    fun fastSync(context: Context): Boolean = prefs(context).getBoolean("fastSync", true)

    fun setFastSync(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean("fastSync", on).apply()

    /** On: prefer fsync over esync/wineserver. ntsync still wins in
     * syncBackendOf. Off by default. */
    fun fsyncFirst(context: Context): Boolean = prefs(context).getBoolean("fsyncFirst", false)

    fun setFsyncFirst(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean("fsyncFirst", on).apply()

    /** The chosen synchronisation server, one of four values: "ntsync" /
     * "fsync" / "esync" / "wineserver". ntsync wins over the others; fsync
     * takes precedence over esync; with everything off it is wineserver. */
    fun syncBackend(context: Context): String =
        syncBackendOf(fastSync(context), fsyncFirst(context), syncFallback(context))

    /** Pure mapping from the three flags to the backend name. */
    fun syncBackendOf(fastSync: Boolean, fsyncFirst: Boolean, syncFallback: Boolean): String = when {
        // The order of the branches sets the precedence: fastSync hides the other two flags, and
        // syncFallback only matters when both earlier flags are off.
        fastSync -> "ntsync"
        fsyncFirst -> "fsync"
        syncFallback -> "esync"
        else -> "wineserver"
    }

    /**
     * Anything but the four names throws IllegalArgumentException before any pref changes.
     */
    fun setSyncBackend(context: Context, backend: String) {
        require(backend == "esync" || backend == "ntsync" || backend == "fsync" || backend == "wineserver") {
            "unknown sync $backend"
        }
        // All three flags are written in one batch. syncFallback stays true for every backend
        // except wineserver. For example, "fsync" stores fastSync=false, fsyncFirst=true,
        // syncFallback=true, and syncBackendOf maps that back to "fsync".
        prefs(context).edit()
            .putBoolean("fastSync", backend == "ntsync")
            .putBoolean("fsyncFirst", backend == "fsync")
            .putBoolean("syncFallback", backend != "wineserver")
            .apply()
    }

    /** Switches to NTSYNC exactly once (guarded by ntsyncDefaultV1), clearing
     * fsyncFirst and turning the esync fallback on. */
    fun applyNtsyncDefault(context: Context) {
        val prefs = prefs(context)
        // The guard flag is written in the same batch as the sync flags, so this runs once per
        // install. Choices the user makes later are not overwritten.
        if (prefs.getBoolean("ntsyncDefaultV1", false)) return
        prefs.edit()
            .putBoolean("fastSync", true)
            .putBoolean("fsyncFirst", false)
            .putBoolean("syncFallback", true)
            .putBoolean("ntsyncDefaultV1", true)
            .apply()
    }

    /** On (default): esync as the fallback. Off: the builtin wineserver. */
    fun syncFallback(context: Context): Boolean = prefs(context).getBoolean("syncFallback", true)

    fun setSyncFallback(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean("syncFallback", on).apply()

    /** Core pacing for the game; on by default. */
    fun paceCores(context: Context): Boolean = prefs(context).getBoolean("paceCores", true)

    fun setPaceCores(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean("paceCores", on).apply()

    /** Off by default. Realtime scheduling for gamescope. */
    fun gamescopeRealtime(context: Context): Boolean =
        prefs(context).getBoolean("gamescopeRealtime", false)

    fun setGamescopeRealtime(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean("gamescopeRealtime", on).apply()

    /** Off by default. Pinning the GPU clock is an explicit opt-in. */
    fun gpuClockPin(context: Context): Boolean = prefs(context).getBoolean("gpuClockPin", false)

    fun setGpuClockPin(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean("gpuClockPin", on).apply()

    /** On by default: hint the foreground game's own threads. */
    fun gameThreadHints(context: Context): Boolean = prefs(context).getBoolean("gameThreadHints", true)

    /* Shared-storage mount is ON by default. */
    @JvmStatic
    fun mountSharedStorage(context: Context): Boolean =
        prefs(context).getBoolean("mountSharedStorage", true)

    fun setMountSharedStorage(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean("mountSharedStorage", on).apply()

    /** Handing the game's window to a child process; on by default. */
    fun childProcessHandoff(context: Context): Boolean =
        prefs(context).getBoolean("childProcessHandoff", true)

    fun desktopAsUser(context: Context): Boolean =
        prefs(context).getBoolean("desktopAsUser", false)

    fun setDesktopAsUser(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean("desktopAsUser", on).apply()

    /** Composite the hardware cursor into the game frame; on by default. */
    fun cursorComposite(context: Context): Boolean =
        prefs(context).getBoolean("cursorComposite", true)

    fun setCursorComposite(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean("cursorComposite", on).apply()

    /**
     * The stock proot binary is opt-in only: a taldevik-stock-proot file in
     * the external files dir allows it.
     */
    @JvmStatic
    fun allowStockProot(context: Context): Boolean =
        context.getExternalFilesDir(null)?.resolve("taldevik-stock-proot")?.isFile == true

    /** DNS-safe container hostname; falls back to TaldeVik. */
    @JvmStatic
    fun guestHostname(context: Context): String =
        validGuestHostname(prefs(context).getString("guestHostname", null)) ?: "TaldeVik"

    fun setGuestHostname(context: Context, name: String) {
        val safe = validGuestHostname(name)
        // An invalid name removes the pref instead of storing it, so guestHostname falls back to
        // TaldeVik.
        prefs(context).edit().run { if (safe == null) remove("guestHostname") else putString("guestHostname", safe) }.apply()
    }

    /**
     * The name is trimmed and must be 1 to 63 letters, digits or hyphens, starting and ending with
     * a letter or digit. For example, " my-deck " becomes "my-deck", while "-deck", "deck-" and ""
     * give null.
     */
    fun validGuestHostname(name: String?): String? =
        name?.trim()?.takeIf { it.matches(Regex("[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?")) }

    /** Turnip sysmem; on by default. */
    fun tuSysmem(context: Context): Boolean = prefs(context).getBoolean("tuSysmem", true)

    fun setTuSysmem(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean("tuSysmem", on).apply()

    /** Zink's own GL thread; on by default. */
    fun glThread(context: Context): Boolean = prefs(context).getBoolean("glThread", true)

    fun setGlThread(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean("glThread", on).apply()

    /** GL error checking off; on by default. */
    fun noGlError(context: Context): Boolean = prefs(context).getBoolean("noGlError", true)

    fun setNoGlError(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean("noGlError", on).apply()

    /*—— input ——————————————————————————————————————————————————————————————*/

    /** The controller presented to Steam: the profile id ("deck",
     *  "steamcontroller", "xbox360", "dualshock4", "dualsense") or "none"
     *  for no built-in pad. "deck" by default. */
    fun steamController(context: Context): String =
        prefs(context).getString("steamController", "deck") ?: "deck"

    /**
     * Any id is stored as given. padType treats an unknown id like "deck", and builtinPad treats
     * it as present.
     */
    fun setSteamController(context: Context, id: String) {
        prefs(context).edit().putString("steamController", id).apply()
    }

    /** Whether a built-in pad is created at all; false for "none". */
    fun builtinPad(context: Context): Boolean = steamController(context) != "none"

    /** Numeric pad type for a controller id; 0 for deck, none and any other id. */
    fun padType(id: String): Int = when (id) {
        "dualshock4" -> 3
        "dualsense" -> 4
        "steamcontroller" -> 1
        "xbox360" -> 2
        else -> 0
    }

    /** MangoApp HUD; on by default. */
    fun mangoapp(context: Context): Boolean =
        prefs(context).getBoolean("mangoapp", true)

    /** Turnip vsync thread; on by default. */
    fun vsyncThread(context: Context): Boolean =
        prefs(context).getBoolean("vsyncThread", true)

    /** Render on commit; on by default. */
    fun renderOnCommit(context: Context): Boolean =
        prefs(context).getBoolean("renderOnCommit", true)

    fun setMangoapp(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean("mangoapp", on).apply()

    /** Zink's lazy descriptor mode; on by default. */
    fun zinkLazy(context: Context): Boolean = prefs(context).getBoolean("zinkLazy", true)

    /** Vulkan bridge for Zink games. Default tracks the device: on for Mali. */
    @JvmStatic
    fun vkBridge(context: Context): Boolean = prefs(context).getBoolean("vkBridge", DeviceSupport.mali())

    /** Whether the stored value is the user's rather than the default. */
    fun vkBridgeExplicit(context: Context): Boolean = prefs(context).contains("vkBridge")

    /** Venus; off by default. */
    fun venus(context: Context): Boolean = prefs(context).getBoolean("venus", false)

    /**
     * contains() tells a stored user choice apart from the default that venus() returns. An
     * explicit false counts as explicit.
     */
    fun venusExplicit(context: Context): Boolean = prefs(context).contains("venus")

    /** Host Vulkan API knob ("" = auto). */
    fun hostVulkanApi(context: Context): String =
        prefs(context).getString("hostVulkanApi", "") ?: ""
}
