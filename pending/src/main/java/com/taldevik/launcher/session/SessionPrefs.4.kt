package com.taldevik.launcher.session

import android.content.Context
import android.content.pm.PackageManager
import com.taldevik.launcher.core.DeviceSupport
import com.taldevik.launcher.gpu.DriverBundle
import com.taldevik.launcher.gpu.DriverPairs
import com.taldevik.launcher.gpu.GpuInfo
import com.taldevik.launcher.gpu.SystemVulkanDriver
import com.taldevik.launcher.gpu.VulkanInfo
import kotlin.jvm.JvmStatic

object SessionPrefs {
    val HUD_COLORS: List<String>
    val HUD_OPACITY_RANGE: IntRange
    val PC_KEYBOARD_SIZE_RANGE: IntRange
    val PC_KEYBOARD_OPACITY_RANGE: IntRange
    val BACK_DOUBLE_TAP_MS_OPTIONS: List<Int>
    private val PEN_SETTINGS: Map<String, Set<String>>

    /** Stored HUD opacity as a percentage within [HUD_OPACITY_RANGE]. Defaults to 70. */
    fun hudOpacity(context: Context): Int =
        prefs(context).getInt("hudOpacity", 70)
            .takeIf { it in HUD_OPACITY_RANGE } ?: 70

    fun setHudOpacity(context: Context, percent: Int) {
        // Writes are clamped into range. The reader still validates and falls back to 70 for
        // anything outside the range.
        prefs(context).edit().putInt("hudOpacity", percent.coerceIn(HUD_OPACITY_RANGE)).apply()
    }

    /** Stored touchscreen PC keyboard size as a percentage within [PC_KEYBOARD_SIZE_RANGE]. Defaults to 47. */
    fun pcKeyboardSize(context: Context): Int =
        prefs(context).getInt("pcKeyboardSize", 47)
            .takeIf { it in PC_KEYBOARD_SIZE_RANGE } ?: 47

    fun setPcKeyboardSize(context: Context, percent: Int) {
        prefs(context).edit().putInt("pcKeyboardSize", percent.coerceIn(PC_KEYBOARD_SIZE_RANGE)).apply()
    }

    /** The saved WoW chat input ("voice" or "keyboard"), or null if unset. */
    fun wowChatInput(context: Context): String? {
        val stored = prefs(context).getString("wowChatInput", null)
        return stored?.takeIf { it == "voice" || it == "keyboard" }
    }

    /**
     * The mode is not validated here. An unrecognized string is stored but reads back as null.
     */
    fun setWowChatInput(context: Context, mode: String?) {
        prefs(context).edit().apply {
            // Null removes the key rather than storing a null string.
            if (mode == null) remove("wowChatInput") else putString("wowChatInput", mode)
        }.apply()
    }

    /** Stored touchscreen PC keyboard opacity as a percentage within [PC_KEYBOARD_OPACITY_RANGE]. Defaults to 100. */
    fun pcKeyboardOpacity(context: Context): Int =
        prefs(context).getInt("pcKeyboardOpacity", 100)
            .takeIf { it in PC_KEYBOARD_OPACITY_RANGE } ?: 100

    fun setPcKeyboardOpacity(context: Context, percent: Int) {
        prefs(context).edit().putInt("pcKeyboardOpacity", percent.coerceIn(PC_KEYBOARD_OPACITY_RANGE)).apply()
    }

    /** Stored hidden touchscreen PC keyboard keys. */
    fun pcKeyboardHiddenKeys(context: Context): Set<String> =
        idList(prefs(context).getString("pcKeyboardHiddenKeys", null)).toSet()

    fun setPcKeyboardHiddenKeys(context: Context, hidden: Set<String>) {
        // An empty set is stored as an empty string rather than removing the key.
        prefs(context).edit().putString("pcKeyboardHiddenKeys", hidden.joinToString(",")).apply()
    }

    /** Stored HUD config string, or null if unset. */
    fun taldeVikHudConfig(context: Context): String? =
        prefs(context).getString("__KEEP_taldeVikHud__", null)

    fun setTaldeVikHudConfig(context: Context, config: String) {
        prefs(context).edit().putString("__KEEP_taldeVikHud__", config).apply()
    }

    /** Stored HUD position as "x,y", or null if unset or malformed. */
    fun taldeVikHudPosition(context: Context): Pair<Float, Float>? =
        prefs(context).getString("__KEEP_taldeVikHudPos__", null)
            ?.split(',')
            ?.mapNotNull { it.toFloatOrNull() }
            ?.takeIf { it.size == 2 }
            ?.let { it[0] to it[1] }

    fun setTaldeVikHudPosition(context: Context, x: Float, y: Float) {
        // Float.toString never uses a locale decimal comma, so the single ',' separator splits
        // back into exactly two parts.
        prefs(context).edit().putString("__KEEP_taldeVikHudPos__", "$x,$y").apply()
    }

    /** Key for HUD settings: "hudDeck" in a mangoapp Steam session, otherwise "hud". */
    private fun hudKey(context: Context): String = when {
        // The key follows the current session mode at call time, so the same device can switch
        // between the two keys.
        mangoappSession(context) -> "hudDeck"
        else -> "hud"
    }

    private fun mangoappSession(context: Context): Boolean =
        SessionState.mode == "steam" && mangoapp(context)

    /** Low-latency mode. Default on. */
    fun lowLatency(context: Context): Boolean = prefs(context).getBoolean("lowLatency", true)
    fun setLowLatency(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean("lowLatency", on).apply()
    }

    /** Evdev mouse input. Default off. */
    fun evdevMouse(context: Context): Boolean = prefs(context).getBoolean("evdevMouse", false)
    fun setEvdevMouse(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean("evdevMouse", on).apply()
    }

    /** Direct-cursor mode. Default off. */
    fun directCursor(context: Context): Boolean = prefs(context).getBoolean("directCursor", false)
    fun setDirectCursor(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean("directCursor", on).apply()
    }

    /** Whether Back is triggered by holding. Default on. */
    fun backHold(context: Context): Boolean = prefs(context).getBoolean("backHold", true)
    fun setBackHold(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean("backHold", on).apply()
    }

    /** Docked controller-menu mode. Default off. */
    fun dockedMenuController(context: Context): Boolean =
        prefs(context).getBoolean("dockedMenuController", false)
    fun setDockedMenuController(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean("dockedMenuController", on).apply()
    }

    /** Whether the Back-button actions are inverted. Default off. */
    fun backActionsInverted(context: Context): Boolean =
        prefs(context).getBoolean("backActionsInverted", false)
    fun setBackActionsInverted(context: Context, inverted: Boolean) {
        prefs(context).edit().putBoolean("backActionsInverted", inverted).apply()
    }

    /**
     * Back double-tap interval in ms; 500 unless the stored value is one of [BACK_DOUBLE_TAP_MS_OPTIONS].
     */
    fun backDoubleTapMs(context: Context): Int =
        prefs(context).getInt("backDoubleTapMs", 500)
            .takeIf { it in BACK_DOUBLE_TAP_MS_OPTIONS } ?: 500
    fun setBackDoubleTapMs(context: Context, ms: Int) {
        // Unlike the clamping setters, an unlisted interval throws IllegalArgumentException
        // instead of being adjusted.
        require(ms in BACK_DOUBLE_TAP_MS_OPTIONS)
        prefs(context).edit().putInt("backDoubleTapMs", ms).apply()
    }

    /** The touch mode. Default "auto". */
    fun touchMode(context: Context): String = prefs(context).getString("touch", "auto") ?: "auto"
    fun setTouchMode(context: Context, mode: String) {
        prefs(context).edit().putString("touch", mode).apply()
    }

    /** The stored stylus option, falling back to [default] when it is not one of the known values. */
    private fun penSetting(context: Context, key: String, default: String) =
        prefs(context).getString(key, default)?.takeIf { it in PEN_SETTINGS.getValue(key) } ?: default

    /** Set one stylus option, rejecting anything outside its known values. */
    fun setPenSetting(context: Context, key: String, value: String) {
        // getValue throws NoSuchElementException for an unknown key before the value is checked.
        require(value in PEN_SETTINGS.getValue(key))
        prefs(context).edit().putString(key, value).apply()
    }

    fun penMode(context: Context): String = penSetting(context, "pen", "mouse")
    fun penButton(context: Context): String = penSetting(context, "penButton", "right")

    fun pen(context: Context): Pen = Pen(penMode(context), penButton(context))

    /** Whether the stylus has been seen at least once. */
    fun penSeen(context: Context): Boolean = prefs(context).getBoolean("penSeen", false)
    fun setPenSeen(context: Context) {
        // The flag only ever goes from false to true. The check avoids rewriting it once set.
        if (!penSeen(context)) prefs(context).edit().putBoolean("penSeen", true).apply()
    }

    /**
     * The desired output shape. A stored value always wins; with none, a device with a hinge
     * sensor defaults to 16:9 and every other device to "auto".
     */
    private fun shapeMode(context: Context): String {
        // Any stored string is returned as-is, with no check against known shapes.
        prefs(context).getString("shape", null)?.let { return it }
        // Nothing is persisted on this path, so the hinge check runs on every call while no shape
        // is saved.
        val foldable = context.packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_HINGE_ANGLE)
        return if (foldable) "16:9" else "auto"
    }

    /** The on-screen controls mode. Default "auto"; "steam-qam" falls back to "auto" outside a
     *  Steam session. */
    fun oscMode(context: Context, steamSession: Boolean = true): String {
        val mode = prefs(context).getString("osc", "auto") ?: "auto"
        // Example: stored "steam-qam" with steamSession false yields "auto". The stored value
        // itself is kept for the next Steam session.
        return if (steamSession || mode != "steam-qam") mode else "auto"
    }

    fun setOscMode(context: Context, mode: String) {
        prefs(context).edit().putString("osc", mode).apply()
    }

    /** Whether the rear-button overlay is shown. Default off. */
    fun oscRearButtons(context: Context): Boolean =
        prefs(context).getBoolean("oscRearButtons", false)

    fun setOscRearButtons(context: Context, shown: Boolean) {
        prefs(context).edit().putBoolean("oscRearButtons", shown).apply()
    }

    /** Whether the trackpad overlay is shown. Default off. */
    fun oscTrackpads(context: Context): Boolean =
        prefs(context).getBoolean("oscTrackpads", false)

    fun setOscTrackpads(context: Context, shown: Boolean) {
        prefs(context).edit().putBoolean("oscTrackpads", shown).apply()
    }

    /**
     * The saved Linux driver id, or "" when none. Falls back to the legacy Steam and desktop keys.
     */
    fun linuxDriver(context: Context): String = prefs(context).getString("linuxDriver", null)
        ?: prefs(context).getString("linuxDriver.steam", null)
        ?: prefs(context).getString("linuxDriver.desktop", "") ?: ""

    /** Save the Linux driver choice under the unified key. */
    fun setLinuxDriver(context: Context, id: String) {
        // The legacy keys are not removed. They are only shadowed because the unified key is read
        // first.
        prefs(context).edit().putString("linuxDriver", id).apply()
    }

    /** The UBWC mode: "auto", "on" or "off". Default "auto". */
    fun tpUbwcMode(context: Context): String =
        prefs(context).getString("tpUbwcMode", "auto")?.takeIf { it in setOf("auto", "on", "off") } ?: "auto"

    /** Write the mode synchronously. */
    fun setTpUbwcMode(context: Context, mode: String) {
        // This set must match the one tpUbwcMode accepts, or stored values read back as "auto".
        require(mode in setOf("auto", "on", "off"))
        // commit() writes synchronously before returning, unlike the apply() setters. Its success
        // flag is ignored.
        prefs(context).edit().putString("tpUbwcMode", mode).commit()
    }

    /**
     * How the GPU component [comp] resolves its driver: "auto" (the default) or "manual".
     */
    fun componentMode(context: Context, comp: String): String =
        prefs(context).getString("componentMode.$comp", "auto")
            ?.takeIf { it == "auto" || it == "manual" } ?: "auto"

    /** Whether a mode was explicitly stored for [comp]. */
    fun componentModeChosen(context: Context, comp: String): Boolean =
        prefs(context).contains("componentMode.$comp")
    fun setComponentMode(context: Context, comp: String, mode: String) {
        require(mode == "auto" || mode == "manual")
        // This write is synchronous like setTpUbwcMode, so componentModeChosen is true as soon as
        // this returns.
        prefs(context).edit().putString("componentMode.$comp", mode).commit()
    }

    /** The saved GPU-driver mode. Default "auto". */
    fun gpuDriverMode(context: Context): String =
        prefs(context).getString("gpuDriverMode", "auto") ?: "auto"

    fun setGpuDriverMode(context: Context, mode: String) {
        prefs(context).edit().putString("gpuDriverMode", mode).apply()
    }

    /** Resolve an unset GPU-driver mode: a saved custom driver means "manual", otherwise "auto". */
    fun settleGpuDriverMode(context: Context) {
        val p = prefs(context)
        // Once any mode is stored, it is never re-derived, even if the saved drivers later change.
        if (p.contains("gpuDriverMode")) return
        // A non-empty Android or Linux driver id counts as a custom choice. Empty strings mean
        // none.
        val manual = androidDriver(context).isNotEmpty() || linuxDriver(context).isNotEmpty()
        p.edit().putString("gpuDriverMode", if (manual) "manual" else "auto").apply()
    }

    /** Reconcile the automatic drivers using the cached Vulkan info. */
    @JvmStatic
    fun ensurePowerVrAutoDrivers(context: Context) = reconcilePowerVrAutoDrivers(
        context, SystemVulkanDriver.isPowerVr(), SystemVulkanDriver.isXclipse(),
        VulkanInfo::cachedOrNull,
    )

    /** Reconcile the automatic drivers after a GPU query. */
    fun ensurePowerVrAutoDriversAfterGpuQuery(context: Context) = reconcilePowerVrAutoDrivers(
        context, SystemVulkanDriver.isPowerVr(), SystemVulkanDriver.isXclipse(),
        VulkanInfo::queryGpu,
    )

    /** [vulkan] is probed only when [xclipse]; a null snapshot skips the reconciliation. An active
     *  open driver is kept unless the Xclipse is unsupported and the driver is not the upstream
     *  RADV one. */
    internal fun reconcilePowerVrAutoDrivers(
        context: Context,
        powerVr: Boolean,
        xclipse: Boolean,
        vulkan: () -> Map<String, String>?,
    ) {
        // When xclipse is true and the snapshot is null, the whole reconciliation returns here
        // without touching anything. When xclipse is false, the vulkan supplier is never called.
        val vulkanInfo = if (xclipse) vulkan() ?: return else null
        // The lambda runs only when xclipse is true, because the && short-circuits. So the system
        // driver name is never looked up for other GPUs.
        val systemXclipseWithoutUpstream = unsupportedXclipse(xclipse) {
            GpuInfo.systemDriverName(SystemVulkanDriver.gpuName(), vulkanInfo)
        }

        // The active bundle id is first passed through DriverPairs.nonAdreno. Only the mapped id
        // is compared below, and it is null when no bundle is active.
        val active = DriverBundle.active(context)?.id?.let(DriverPairs::nonAdreno)
        // This matches the exact upstream id or any id that extends it with a "-" suffix. An id
        // that continues without the dash does not match.
        val clearingUpstream = active == "nad:radv-xclipse-upstream" ||
            active?.startsWith("nad:radv-xclipse-upstream-") == true
        // An active open driver is left alone unless the Xclipse lacks upstream support and the
        // driver is not an upstream RADV build. Only that case falls through to reconciliation.
        if (DeviceSupport.openDriverActive(context) && (!systemXclipseWithoutUpstream || clearingUpstream)) return
        ensurePowerVrAutoDrivers(context, powerVr, systemXclipseWithoutUpstream)
    }

    /** Whether an Xclipse GPU needs the upstream driver. */
    internal fun unsupportedXclipse(xclipse: Boolean, gpuName: () -> String): Boolean =
        xclipse && DriverPairs.xclipseNeedsUpstream(gpuName())
}
