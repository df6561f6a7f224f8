package com.taldevik.launcher.core

import java.io.File

/**
 * Things probed out of /proc/cpuinfo, read once and shared by every caller.
 */
object CpuFeatures {
  /**
   * Whether a `Features` line of /proc/cpuinfo lacks the `atomics` flag; false when the file
   * can't be read or has no such line.
   */
  val lacksAtomics: Boolean by lazy {
    runCatching {
      lacksAtomics(File("/proc/cpuinfo").readText())
    }.getOrDefault(false)
  }

  internal fun lacksAtomics(cpuInfo: String): Boolean {
    val features = cpuInfo.lineSequence()
      .filter { it.substringBefore(':').trim() == "Features" }
      .map { it.substringAfter(':').trim().split(Regex("\\s+")) }
      .toList()
    // One core without the flag is enough: lines "fp atomics" and "fp" give true; no Features line
    // gives false.
    return features.isNotEmpty() && features.any { !it.contains("atomics") }
  }
}
