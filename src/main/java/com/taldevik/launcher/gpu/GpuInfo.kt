package com.taldevik.launcher.gpu

import android.content.Context
import android.os.Build
import com.taldevik.launcher.R
import java.io.File

/** What GPU the device has, read from the kernel's GPU drivers. */
object GpuInfo {
    /** Whether the launcher has been tried on this GPU. */
    enum class Support { TESTED, UNTESTED, UNSUPPORTED }

    enum class Family(val mali: Boolean = false) {
        A6XX,
        A7XX,
        A8XX,
        /** An Adreno older than the 600 series. */
        OLD_ADRENO,
        MALI(mali = true),
        POWERVR,
        NOT_ADRENO,
        ;

        /** A short description of the family for messages, e.g. "Adreno 7xx". */
        fun label(name: String): String = when (this) {
            A6XX -> "Adreno 6xx"
            A7XX -> "Adreno 7xx"
            A8XX -> "Adreno 8xx"
            OLD_ADRENO -> "older Adreno"
            MALI -> "Mali"
            POWERVR -> "PowerVR"
            NOT_ADRENO -> name.ifEmpty { "unknown GPU" }
        }
    }

    /** [model] is the Adreno number (e.g. 740), or 0 for other GPUs. */
    class Info(
        val name: String,
        val model: Int,
        val family: Family,
        val support: Support,
        val oneUi8Gen2: Boolean,
        /** Where [model] was read from. */
        val modelSource: String = "kgsl gpu_model",
    ) {
        fun displayName(context: Context): String =
            if (model > 0) "Adreno $model" else name.ifEmpty { Build.HARDWARE }

        /** [support] in words, for reports. */
        val supportText: String
            get() = when (support) {
                Support.TESTED -> "tested"
                Support.UNTESTED -> "untested"
                Support.UNSUPPORTED -> "unsupported"
            }

        /** [support] in words, for the setup screen. */
        fun supportText(context: Context): String = context.getString(
            when (support) {
                Support.TESTED -> R.string.setup_gpu_supported
                Support.UNTESTED -> R.string.setup_gpu_untested
                Support.UNSUPPORTED -> R.string.setup_gpu_unsupported
            }
        )
    }

    @Volatile private var cached: Info? = null

    fun detect(): Info = cached ?: read().also { cached = it }

    private fun readText(path: String): String? = runCatching { File(path).readText().trim() }.getOrNull()?.takeIf { it.isNotEmpty() }

    private fun read(): Info {
        // "Adreno740v2" or "Adreno (TM) 740".
        val kgsl = readText(Sysfs.file("/sys/class/kgsl/kgsl-3d0/gpu_model").path)
        if (kgsl != null || File("/dev/kgsl-3d0").exists()) {
            val model = Regex("(\\d{3})").find(kgsl.orEmpty())?.value?.toInt() ?: 0
            val family = when (model / 100) {
                6 -> Family.A6XX
                7 -> Family.A7XX
                8 -> Family.A8XX
                else -> if (model in 1..599) Family.OLD_ADRENO else Family.A7XX
            }
            val support = when (family) {
                Family.A6XX, Family.A7XX -> Support.TESTED
                Family.OLD_ADRENO -> Support.UNSUPPORTED
                else -> Support.UNTESTED
            }
            val oneUi8Gen2 = model == 740 && Build.MANUFACTURER.equals("samsung", ignoreCase = true)
            return Info(kgsl ?: "Adreno", model, family, support, oneUi8Gen2)
        }
        readText("/sys/class/misc/mali0/device/gpuinfo")?.let { info ->
            return Info(info.substringBefore(' ').ifEmpty { "Mali" }, 0, Family.MALI, Support.UNTESTED, false)
        }
        if (File("/dev/mali0").exists()) return Info("Mali", 0, Family.MALI, Support.UNTESTED, false)
        if (File("/dev/pvr_sync").exists() || File("/sys/kernel/debug/pvr").exists()) {
            return Info("PowerVR", 0, Family.POWERVR, Support.UNTESTED, false)
        }
        return Info(Build.HARDWARE, 0, Family.NOT_ADRENO, Support.UNSUPPORTED, false)
    }

    /** The name of the system Vulkan driver, from a vulkan info snapshot when there is one. */
    fun systemDriverName(gpuName: String, vulkanInfo: Map<String, String>?): String =
        vulkanInfo?.let { it["driver_name"] ?: it["driverName"] ?: it["device_name"] }?.takeIf { it.isNotEmpty() } ?: gpuName
}
