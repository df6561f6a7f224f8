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

    /** A pair offered for download: its bundle id and the Adreno families its name says it is for. */
    class Pair(val key: String, val families: Set<GpuInfo.Family>)

    /** The pairs in a release listing. */
    fun from(release: TurnipReleases.Release?): List<Pair> =
        release?.assets.orEmpty().filter { it.bundle }.map { asset ->
            val key = asset.name.removeSuffix("-Pair.zip")
            val lower = key.lowercase()
            Pair(key, GpuInfo.Family.entries.filter { lower.contains(it.name.lowercase()) }.toSet())
        }

    /** The pair the automatic pick installs for [gpu]: the first made for its family; null when none is. */
    fun recommendedKey(gpu: GpuInfo.Info, pairs: List<Pair>): String? =
        pairs.firstOrNull { gpu.family in it.families }?.key
}
