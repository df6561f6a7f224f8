package com.taldevik.launcher.gpu

/**
 * Driver pairs: a display driver and a runtime driver released together. Pairs for GPUs other
 * than Adreno have ids starting with "nad:" (e.g. "nad:radv-xclipse-upstream").
 */
object DriverPairs {
    private const val NON_ADRENO = "nad:"

    /** [id] when it names a pair for a non-Adreno GPU, else null. */
    fun nonAdreno(id: String): String? = id.takeIf { it.startsWith(NON_ADRENO) }

    /** Xclipse GPUs from the 940 on need upstream RADV; the 920 and 930 run the older build. */
    fun xclipseNeedsUpstream(gpuName: String): Boolean {
        val model = Regex("Xclipse\\s*(\\d{3})", RegexOption.IGNORE_CASE).find(gpuName)?.groupValues?.get(1)?.toIntOrNull()
            ?: return false
        return model >= 940
    }
}
