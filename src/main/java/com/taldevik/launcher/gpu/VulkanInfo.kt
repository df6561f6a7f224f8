package com.taldevik.launcher.gpu

import android.util.Log
import dalvik.system.BaseDexClassLoader
import java.util.concurrent.TimeUnit

/**
 * What the system Vulkan driver reports, from the APK's Vulkan probe (`libvkinfo.so`, a small
 * native program that prints `key=value` lines: device, api, driver_version, shader_int64,
 * max_push_constants). Without the probe the map holds only "error".
 */
object VulkanInfo {
    private const val TAG = "VulkanInfo"

    @Volatile private var cached: Map<String, String>? = null

    /** The last probe's result, without probing. */
    fun cachedOrNull(): Map<String, String>? = cached

    /** Probes once and keeps the result for the process. */
    @Synchronized
    fun query(): Map<String, String> = cached ?: probe().also { cached = it }

    /** Probes (once) and gives the result, or null when the probe could not describe a GPU. */
    fun queryGpu(): Map<String, String>? = query().takeIf { "error" !in it }

    private fun probe(): Map<String, String> {
        val probe = (VulkanInfo::class.java.classLoader as? BaseDexClassLoader)?.findLibrary("vkinfo")
            ?: return mapOf("error" to "no Vulkan probe in this build")
        return try {
            val process = ProcessBuilder(probe).redirectErrorStream(true).start()
            var text = ""
            val reader = Thread { text = runCatching { process.inputStream.bufferedReader().readText() }.getOrDefault("") }
                .apply { isDaemon = true; start() }
            if (!process.waitFor(5, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                return mapOf("error" to "the Vulkan probe did not finish")
            }
            reader.join(TimeUnit.SECONDS.toMillis(5))
            if (reader.isAlive) return mapOf("error" to "the Vulkan probe did not finish")
            val values = text.lineSequence().mapNotNull { line ->
                line.indexOf('=').takeIf { it > 0 }?.let { line.substring(0, it).trim() to line.substring(it + 1).trim() }
            }.toMap()
            if (process.exitValue() != 0 && "error" !in values) values + ("error" to "probe exit ${process.exitValue()}")
            else values
        } catch (e: Exception) {
            Log.w(TAG, "Vulkan probe failed", e)
            mapOf("error" to (e.message ?: e.javaClass.simpleName))
        }
    }
}
