package com.taldevik.launcher.session

import android.content.Context
import com.taldevik.launcher.gpu.Sysfs
import java.io.File

/**
 * Keeps an Adreno GPU at its top power level while pinned in the settings or boosted for a moment,
 * through the kgsl sysfs power-level limits. The level found before pinning is remembered in
 * preferences, so a pin left by a session that died is undone at the next start.
 */
object GpuClockPin {
    private val KGSL get() = Sysfs.file("/sys/class/kgsl/kgsl-3d0")
    private val MIN_LEVEL get() = File(KGSL, "min_pwrlevel")
    private val LEVELS get() = File(KGSL, "num_pwrlevels")
    private const val PREFS = "gpu-clock-pin"
    private const val KEY_SAVED = "savedMinLevel"

    /** The device has the kgsl power-level controls. */
    val supported: Boolean get() = MIN_LEVEL.exists()

    /** The last write was refused; the pin stays off until the setting changes. */
    @Volatile var failed = false
        private set

    @Volatile private var boosted = false

    /** Raises or drops the temporary boost; false when it was already so. */
    @Synchronized
    fun boost(on: Boolean): Boolean {
        if (boosted == on) return false
        boosted = on
        return true
    }

    /** Applies what the setting and the boost want; returns a line to log when something changed. */
    @Synchronized
    fun sync(context: Context): String? {
        if (!supported) return null
        val wanted = SessionPrefs.gpuClockPin(context) || boosted
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val pinned = prefs.contains(KEY_SAVED)
        if (wanted == pinned) return null
        return if (wanted) {
            val current = read(MIN_LEVEL) ?: return null
            prefs.edit().putInt(KEY_SAVED, current).commit()
            if (write(MIN_LEVEL, 0)) {
                failed = false
                "GPU clock pinned at the top level (min_pwrlevel $current -> 0)"
            } else {
                prefs.edit().remove(KEY_SAVED).commit()
                failed = true
                "GPU clock pin refused by the kernel"
            }
        } else {
            val saved = prefs.getInt(KEY_SAVED, lowestLevel())
            write(MIN_LEVEL, saved)
            prefs.edit().remove(KEY_SAVED).commit()
            "GPU clock released (min_pwrlevel -> $saved)"
        }
    }

    /** Restores the power level a pin of an earlier run left behind. */
    fun clearLeftover(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (!prefs.contains(KEY_SAVED)) return
        val saved = prefs.getInt(KEY_SAVED, lowestLevel())
        if (supported) write(MIN_LEVEL, saved)
        prefs.edit().remove(KEY_SAVED).apply()
    }

    private fun lowestLevel(): Int = (read(LEVELS) ?: 1) - 1

    private fun read(f: File): Int? = runCatching { f.readText().trim().toInt() }.getOrNull()

    private fun write(f: File, value: Int): Boolean = runCatching { f.writeText("$value\n"); true }.getOrDefault(false)
}
