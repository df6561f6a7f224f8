/*
 * Works out the FD_DEV_FEATURES value for the tp UBWC flag hint from the saved mode, the detected
 * GPU and the system driver version. forThisDevice computes this once per process and caches it,
 * and applyToProcess exports it with setenv. restartRequired reports when the saved mode no longer
 * matches the mode that was resolved.
 */
package com.taldevik.launcher.gpu

import android.system.Os
import android.util.Log
import com.taldevik.launcher.session.SessionPrefs

/**
 * Chooses the tp UBWC flag hint for FD_DEV_FEATURES on this device and
 * sets it in the process environment.
 */
object TpUbwcHint {
    const val ENV = "FD_DEV_FEATURES"
    private const val TAG = "TpUbwcHint"
    @Volatile private var cached: String? = null
    @Volatile var activeMode: String? = null
        private set
    @Volatile private var resolved = false

    fun restartRequired(context: android.content.Context): Boolean {
        // Before the first resolve nothing has been applied. After it, a changed saved mode means
        // the cached value is stale, because forThisDevice never recomputes.
        if (!resolved) return false
        return activeMode != SessionPrefs.tpUbwcMode(context)
    }

    internal fun features(
        model: Int,
        systemDriverVersion: String?,
        samsung: Boolean = false,
        mode: String = "auto",
    ): String? {
        // Only model 740 gets a value; the null returned for any other model leaves the variable
        // unset.
        if (model != 740) return null
        if (mode == "on") return "enable_tp_ubwc_flag_hint=1"
        if (mode == "off") return "enable_tp_ubwc_flag_hint=0"
        if (samsung) return "enable_tp_ubwc_flag_hint=1"
        var parts = systemDriverVersion?.split('.') ?: return null
        // The second dot field is the major and the third the minor, which defaults to 0. For
        // example, "512.676.80" gives 1, "512.615.2" gives 0, and an unparseable major gives null.
        val major = parts.getOrNull(1)?.toIntOrNull() ?: return null
        val minor = parts.getOrNull(2)?.toIntOrNull() ?: 0
        val apply = major >= 700 || (major == 676 && minor >= 76)
        return "enable_tp_ubwc_flag_hint=${if (apply) "1" else "0"}"
    }

    /**
     * Synchronized so that concurrent first calls resolve only once. resolved is written last, so
     * readers that see it also see cached and activeMode.
     */
    @Synchronized
    fun forThisDevice(context: android.content.Context): String? {
        if (resolved) return cached
        val mode = SessionPrefs.tpUbwcMode(context)
        val gpu = GpuInfo.detect()
        val model = gpu.model
        // Vulkan is queried only for model 740, since other models never use the version.
        val version = if (model == 740) VulkanInfo.query()["driver_version"] as String? else null
        cached = features(model, version, gpu.oneUi8Gen2, mode)
        activeMode = mode
        resolved = true
        val oneUi = if (gpu.oneUi8Gen2) " (One UI)" else ""
        Log.i(TAG, "Adreno $model$oneUi, system driver ${version ?: "n/a"}, mode $mode: ${cached ?: "driver default"}")
        return cached
    }

    fun applyToProcess(context: android.content.Context) {
        val value = forThisDevice(context) ?: return
        // A failed setenv is only logged; the third argument overwrites any existing value.
        runCatching { Os.setenv(ENV, value, true) }
            .onFailure { Log.w(TAG, "setenv $ENV failed: ${it.javaClass.simpleName}") }
    }
}
