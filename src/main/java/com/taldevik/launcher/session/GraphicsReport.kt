package com.taldevik.launcher.session

import android.content.Context
import android.os.Build
import android.system.Os
import android.util.Log
import com.taldevik.launcher.core.DeviceSupport
import com.taldevik.launcher.core.FileUtils
import com.taldevik.launcher.gpu.DeviceInfo
import com.taldevik.launcher.gpu.DriverBundle
import com.taldevik.launcher.gpu.DriverPairs
import com.taldevik.launcher.gpu.FrameGen
import com.taldevik.launcher.gpu.GpuInfo
import com.taldevik.launcher.gpu.LinuxVulkanDriverManager
import com.taldevik.launcher.gpu.SystemVulkanDriver
import com.taldevik.launcher.gpu.TurnipDriver
import com.taldevik.launcher.gpu.VulkanInfo
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.wayland.WaylandCompositor
import java.io.File
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Writes one graphics report per session: the path the session takes, the
 * drivers that were picked and loaded, the GPU and its device nodes, and the
 * compositor and driver lines out of the session's logs.
 *
 * Device nodes are only inspected with stat and getxattr, never opened.
 */
object GraphicsReport {

    const val FILE = "graphics-report.txt"
    const val GAMES_DIR = "games"

    /** All detailed game logs together; oldest launches are evicted past this. */
    private const val GAMES_TOTAL_MAX = 120L * 1024 * 1024

    /** One game log file is capped here so a runaway cannot fill storage. */
    private const val GAME_FILE_MAX = 20L * 1024 * 1024

    /**
     * Set by begin and read by finish, possibly on another thread. While it is still null, finish
     * skips the bridge-fallback and Venus checks.
     */
    @Volatile
    private var appContext: Context? = null

    /** Guest env names that change graphics behavior. */
    private val ENV_PREFIXES = listOf(
        "VK_", "DD_VK", "DD_DRM", "DD_VKBRIDGE", "VKBRIDGE", "MESA_", "GALLIUM_", "ZINK",
        "TU_", "PANVK", "TALDEVIK_POWERVR", "TALDEVIK_HYBRIS", "DD_GAME_LOGS",
        "LIBGL_", "GAMESCOPE_DISABLE", "XWAYLAND",
    )

    /**
     * The app.log lines kept in the report: compositor, Vulkan drivers, frame
     * generation, sound, and buffer allocation and import.
     */
    internal val COMPOSITOR = Regex(
        "vk_present|waylandcomp|" +
            "vk_loader|compositor|vkCreateDevice|extension|adrenotools|hook_impl|" +
            "TurnipDriver|graphics driver|display driver|DD_PRESENT_FAULT|" +
            "SystemVulkan|vkbridge|VkBridge|mali_gralloc|panvk|PanVK|radv|MESA|" +
            "native buffer|first frame|present|" +
            "lsfg|FrameGen|device gates|" +
            // Sound setup.
            "AAudio|directaudio|pulse|" +
            // Buffer allocation and import.
            "gralloc|dma.?buf|modifier|import",
        RegexOption.IGNORE_CASE,
    )

    /** The session.log lines kept in the report. */
    private val GUEST = Regex(
        "== vulkan driver|== vkbridge|== vulkaninfo|vulkan:|" +
            "panvk|PanVK|radv|" +
            "primary node|No compatible|DRM format|kbase|" +
            "AAUDIO|client sink|Xwayland|\\(EE\\)|glamor|XWAYLAND_NO_GLAMOR",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Whether detailed graphics logs are kept: always when the GPU is not an
     * Adreno, otherwise as the user set it.
     */
    fun detailed(context: Context): Boolean =
        !DeviceSupport.adreno() || SessionPrefs.detailedGraphicsLogs(context)

    fun begin(context: Context, dir: File, guest: List<String>) {
        // The application context is kept, not the caller's, so this singleton does not hold an
        // Activity alive.
        appContext = context.applicationContext
        // A failed write is only logged. finish then finds no report file and appends nothing.
        runCatching { File(dir, FILE).writeText(start(context, guest)) }
            .onFailure { Log.w("GraphicsReport", "could not write $FILE", it) }
    }

    private fun start(context: Context, guest: List<String>): String = buildString {
        // Locale.US keeps the timestamp in ASCII digits whatever the device locale is.
        append("== graphics report, session start ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())}\n")
        append("build: remote clean \u00b7 main at f51233c (source f51233cd51e9273fecdba75f6f595bb5aad51882)\n\n")

        // Null when detection throws. The gpu section and the "auto would pick" line are then left
        // out.
        val gpu = runCatching { GpuInfo.detect() }.getOrNull()

        append("-- path\n")
        append("path: ${path(context)}\n")
        append("driver mode: ${SessionPrefs.gpuDriverMode(context)}\n")
        val picked = SessionPrefs.androidDriver(context)
        val turnip = TurnipDriver(context).effectiveId()
        // The id "system" stands for the phone's own driver rather than a bundled one.
        val display = if (turnip == "system") {
            "the phone's own Vulkan driver, " + (SystemVulkanDriver.hal() ?: "vendor HAL")
        } else turnip
        append("display driver (compositor): $display" +
            when {
                picked.isEmpty() -> " (auto)"
                // An explicit pick that differs from the effective id was overridden, so it is
                // reported as not used.
                picked != turnip -> " (picked $picked, not used)"
                else -> ""
            } + "\n")
        // Whether the display driver came from a pair or was picked on its own.
        append(
            "display driver chosen by: " +
                when {
                    picked.isEmpty() ->
                        "auto (or a pair on a non-Adreno GPU: the phone's own driver)"
                    DriverBundle.containing(context, picked, false) != null ->
                        "pair (its display half)"
                    else -> "user (picked on its own)"
                } + "\n",
        )
        val linuxPicked = SessionPrefs.linuxDriver(context)
        // A host route replaces the picked runtime driver.
        val hostRoute = DeviceInfo.hostRoute(context)
        append(
            "runtime driver: " +
                (hostRoute?.let { "$it (picked ${linuxPicked.ifEmpty { "runtime default" }}, not used)" }
                    ?: linuxPicked.ifEmpty { "(runtime default)" }) + "\n",
        )
        if (linuxPicked.isNotEmpty()) {
            // The shared libraries the runtime driver directory holds.
            val driverDir = LinuxVulkanDriverManager(context).getDriverDir(linuxPicked)
            val files = driverDir.listFiles()
                ?.filter { it.name.endsWith(".so") }
                ?.joinToString { it.name } ?: "missing"
            append("runtime driver dir: ${driverDir.path} ($files)\n")
        }

        // A changing selection explains a driver difference between two runs.
        val prefs = context.getSharedPreferences("graphics_report", Context.MODE_PRIVATE)
        // Read before the overwrite below, so it holds the previous session's selection.
        val last = prefs.getString("lastDrivers", null)
        // Built the same way every session, so plain string equality shows whether the selection
        // changed.
        val current = "display ${SessionPrefs.androidDriver(context).ifEmpty { "(auto)" }}, " +
            "runtime ${linuxPicked.ifEmpty { "(default)" }}, " +
            "bridge ${DeviceSupport.vkBridge(context)}, " +
            "venus ${VenusComponent.wanted(context)}"
        append("previous session's drivers: ${last ?: "(none recorded)"}" +
            (if (last != null && last != current) "  << CHANGED" else "") + "\n")
        // apply() writes asynchronously. The value only needs to be there for the next session.
        prefs.edit().putString("lastDrivers", current).apply()

        // The active pair by name and release, not only by the id above.
        DriverBundle.active(context)?.let { bundle ->
            append("pair: ${bundle.name} ${bundle.version} (bundle ${bundle.id})\n")
            release(context, bundle.id)?.let { append("pair release: $it\n") }
        }

        // What the automatic pick would choose for this GPU now.
        if (gpu != null) {
            val pairs = com.taldevik.launcher.gpu.DriverPairs.from(
                com.taldevik.launcher.gpu.TurnipReleases.cached(context),
            )
            val wouldPick = DriverPairs.recommendedKey(gpu, pairs)
            append("auto would pick: ${wouldPick ?: "(no pair: system driver or bridge)"}\n")
        }

        val frameGen = runCatching { FrameGen.mode(context).toString() }
        append("frame generation: ${frameGen.getOrNull() ?: "?"} (engine=off means it is " +
            "switched off in Play settings; a driver that fails LSFG's gates logs " +
            "\"device gates\" below)\n")
        append("mali bridge setting: ${SessionPrefs.vkBridge(context)}, " +
            "in use: ${DeviceSupport.vkBridge(context)}\n")

        // deviceNumbers gives "major:minor" and only the minor goes into the name. For example,
        // "226:128" is shown as /dev/dri/renderD128.
        val renderNode = runCatching { LinuxRuntime.gpuStandIn(context) }.getOrNull()
            ?.let { node ->
                LinuxRuntime.deviceNumbers(node)
                    ?.let { "/dev/dri/renderD${it.substringAfter(':')} -> $node ($it)" }
                    ?: node
            }
            ?: if (SystemVulkanDriver.isPowerVr()) "the system GPU's own /dev/dri node (#570)"
            else "none"
        append("render node for the guest: $renderNode\n")

        append("\n-- gpu\n")
        if (gpu != null) {
            append("family: ${gpu.family} (${gpu.supportText})\n")
            append("name: ${gpu.name}${if (gpu.model > 0) ", model ${gpu.model} (${gpu.modelSource})" else ""}\n")
        }
        val vkProbe = VulkanInfo.cachedOrNull()?.get("device") ?: "(not probed)"
        append("vulkan device (app): $vkProbe\n")
        append("system vulkan hal: ${SystemVulkanDriver.hal() ?: "none"}\n")
        read("/sys/class/misc/mali0/device/gpuinfo")?.let { append("mali gpuinfo: $it\n") }
        append("android: ${Build.VERSION.RELEASE} (sdk ${Build.VERSION.SDK_INT}), " +
            "${Build.MANUFACTURER} ${Build.MODEL}\n")
        // SOC_MANUFACTURER and SOC_MODEL exist only from API 31 (S). Older releases fall back to
        // Build.HARDWARE.
        append("soc: ${if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            "${Build.SOC_MANUFACTURER} ${Build.SOC_MODEL}" else Build.HARDWARE}, " +
            "board ${Build.BOARD}, hardware ${Build.HARDWARE}\n")
        append("kernel: ${System.getProperty("os.version") ?: "?"}\n")

        append("\n-- gpu nodes (from the app; not opened)\n")
        // Sorted so that reports compare line by line. An unlistable or missing /dev/dri gives an
        // empty list, which is told apart below.
        val dri = File("/dev/dri").list()?.sorted()?.map { "/dev/dri/$it" }.orEmpty()
        // The fixed nodes are always listed, so their absence also shows up in the report.
        for (path in listOf("/dev/kgsl-3d0", "/dev/mali0") + dri) {
            append("${node(path)}\n")
        }
        if (dri.isEmpty()) {
            append("/dev/dri: ${if (File("/dev/dri").exists()) "not listable" else "absent"}\n")
        }

        append("\n-- guest environment (graphics)\n")
        // Entries are NAME=value, so a prefix test on the whole entry matches the name. Sorting
        // keeps the order stable between runs.
        for (line in guest.filter { entry -> ENV_PREFIXES.any { entry.startsWith(it) } }.sorted()) {
            append("$line\n")
        }
        append('\n')
    }

    /** The GPU path the session takes, checked in priority order. */
    private fun path(context: Context): String = when {
        DeviceSupport.adreno() -> "Turnip (Adreno, KGSL)"
        VenusComponent.wanted(context) ->
            "Mali (Venus): Mesa Venus over vtest to the phone's own Vulkan driver, with the Mali compatibility layer"
        DeviceSupport.vkBridge(context) ->
            "Mali bridge (#517): the phone's own Vulkan driver through the bridge"
        DeviceSupport.openDriverActive(context) -> "open driver pair (PanVK / RADV)"
        SystemVulkanDriver.usesDefault(SessionPrefs.linuxDriver(context)) && SystemVulkanDriver.isAvailable() ->
            "system Vulkan (#570): ${SystemVulkanDriver.gpuName()} driver through libhybris"
        // An imported runtime driver that is neither an open driver nor the system HAL.
        SessionPrefs.linuxDriver(context).isNotEmpty() ->
            "imported runtime driver ${SessionPrefs.linuxDriver(context)}"
        else ->
            "none for this GPU (no Adreno, no system HAL, no pair, bridge off)"
    }

    /**
     * Which cached release the active bundle came from, and whether a newer
     * build is listed. Matched by bundle id; null when no cached release matches.
     */
    private fun release(context: Context, bundleId: String): String? {
        val cached = com.taldevik.launcher.gpu.TurnipReleases.cached(context)
        // An exact match is tried first, so a shorter asset name cannot claim an id that another
        // asset matches exactly.
        val asset = cached?.assets.orEmpty().filter { it.bundle }.firstOrNull {
            it.name.removeSuffix("-Pair.zip") == bundleId
        } ?: cached?.assets.orEmpty().filter { it.bundle }.firstOrNull {
            // The "-" keeps this a whole-name match. Asset "Foo-Pair.zip" matches bundle "Foo-2"
            // but not "Foobar".
            bundleId.startsWith(it.name.removeSuffix("-Pair.zip") + "-")
        } ?: return null
        val installedBuild = com.taldevik.launcher.gpu.TurnipReleases
            .installedBuiltOn(context, asset)
        return "${asset.tag} ${asset.url}" +
            (if (installedBuild.isNotEmpty()) ", installed build uploaded $installedBuild" else "") +
            (if (asset.builtOn.isNotEmpty()) ", listed build uploaded ${asset.builtOn}" else "") +
            (if (com.taldevik.launcher.gpu.TurnipReleases.updateAvailable(context, asset)) "  << NEWER BUILD AVAILABLE" else "")
    }

    /**
     * Access bits, the major:minor device numbers, and the SELinux label of a
     * device node, all without opening it.
     */
    private fun node(path: String): String {
        val file = File(path)
        if (!file.exists()) return "$path: absent"
        val access = (if (file.canRead()) "r" else "-") + (if (file.canWrite()) "w" else "-")
        // st_rdev is split into major:minor. When stat fails, no numbers are shown.
        val numbers = runCatching { Os.stat(path).st_rdev }.getOrNull()?.let {
            val dev = it
            " ${major(dev)}:${minor(dev)}"
        } ?: ""
        val context = runCatching {
            // The xattr value ends in a NUL byte, which is stripped so it does not land in the
            // report.
            String(Os.getxattr(path, "security.selinux"), Charsets.UTF_8).trimEnd('\u0000')
        }.getOrNull()?.let { " $it" } ?: ""
        return "$path: $access$numbers$context"
    }

    /** The trimmed contents of a file, or null when it is missing or blank. */
    private fun read(path: String): String? {
        // A missing file and a blank file both give null, so the caller prints nothing.
        val text = FileUtils.readString(File(path))?.trim().orEmpty()
        return text.ifEmpty { null }
    }

    /**
     * Appends the session's outcome to the report: warnings, the driver lines
     * from session.log, the compositor and driver lines from app.log, and the
     * detailed game logs; then caps the game logs.
     */
    fun finish(dir: File) {
        runCatching {
            val report = File(dir, FILE)
            // This return leaves finish itself. Without a started report, nothing is appended and
            // the game logs are not capped.
            if (!report.isFile) return

            // Matching app.log lines, up to a ceiling.
            val hitsCeiling = 400
            val compositor = File(dir, "app.log")
                .takeIf { it.isFile }
                ?.useLines { lines ->
                    lines.filter { COMPOSITOR.containsMatchIn(it) }.take(hitsCeiling).toList()
                }
                .orEmpty()

            // Name order puts the oldest launch first, the same order capGames relies on.
            val detailedGames = File(dir, GAMES_DIR).listFiles()
                ?.filter { it.isDirectory }
                ?.sortedBy { it.name }
                .orEmpty()

            val guestLines = File(dir, "session.log")
                .takeIf { it.isFile }
                ?.useLines { lines -> lines.filter { GUEST.containsMatchIn(it) }.take(200).toList() }
                .orEmpty()

            // The Mali bridge fallback marker: the device the session ran on,
            // then the reason.
            val fallback = File(dir, "vkbridge-fallback").takeIf { it.isFile }
                ?.readLines()
                ?.map(String::trim)
                ?.filter(String::isNotEmpty)
            // The marker's first non-blank line is the device the session ran on. The second line
            // is the reason.
            val fallbackDeviceName = fallback?.firstOrNull()
            val fallbackMemory = fallback?.getOrNull(1).orEmpty()
            // Remembered for later launches, not only this one.
            runCatching {
                // Also called without a marker, with false, so a clean session clears an earlier
                // fallback.
                appContext?.let { SessionPrefs.setBridgeFellBack(it, fallbackDeviceName != null, fallbackMemory) }
            }

            val limits = File(dir, "limits.txt").takeIf { it.isFile }?.readText()?.trim()

            val audio = File(dir, "audio.log").takeIf { it.isFile }?.readText().orEmpty()

            val text = buildString {
                limits?.let { append("open files limit: $it").append('\n') }
                fallbackDeviceName?.let {
                    // Only the reason "memory" gets the memory-sharing message. Any other or
                    // missing reason is treated as a self-test failure.
                    if (fallbackMemory == "memory") {
                        append(
                            "!! MALI BRIDGE FELL BACK: memory sharing = none " +
                                "(no method passed the server's self-test); " +
                                "the session ran on $it",
                        ).append('\n')
                    } else {
                        append(
                            "!! MALI BRIDGE FELL BACK: the self-test failed " +
                                "images or draws; the session ran on $it",
                        ).append('\n')
                    }
                }
                // An empty string means no fault was recorded.
                WaylandCompositor.compositorFault().takeIf(String::isNotEmpty)?.let {
                    append("!! DISPLAY FAILED: $it").append('\n')
                }
                WaylandCompositor.displayDriver().takeIf(String::isNotEmpty)?.let {
                    append("display driver (as loaded): $it").append('\n')
                }
                appContext?.takeIf { SessionPrefs.venus(it) }
                    ?.let { VenusComponent.hostVulkanTooOld(it) }
                    ?.let {
                        append(
                            "!! VENUS OFF: the phone's driver reports Vulkan $it; " +
                                "gamescope needs 1.2 or newer, so the session did not use Venus",
                        ).append('\n')
                    }

                if (audio.contains("AAUDIO_ERROR_DISCONNECTED")) {
                    append(
                        "!! SOUND: Android refused the audio output " +
                            "(AAUDIO_ERROR_DISCONNECTED) - rebooting the phone usually fixes this",
                    ).append('\n')
                }

                // A failed check from the Mali bridge's self-test.
                if (guestLines.any { it.contains("vkbridge", ignoreCase = true) && "FAIL" in it }) {
                    append("!! MALI BRIDGE SELF-TEST FAILED: this GPU's driver did not pass the bridge's checks (see below)").append('\n')
                }

                // Explains the kbase ioctl refusal where it shows up.
                if (guestLines.any { "MEM_EXEC_INIT" in it }) {
                    // Shown only when the session log has the MEM_EXEC_INIT line.
                    append("note: kbase refused KBASE_IOCTL_MEM_EXEC_INIT with EPERM. That answer comes from the kbase driver").append('\n')
                    append("      itself (proot does not filter ioctls; Android's seccomp would kill or return ENOSYS; SELinux").append('\n')
                    append("      would return EACCES), so it is the kernel's policy for this context, not the session's.").append('\n')
                }

                append("-- driver lines from the session log (${guestLines.size})").append('\n')
                guestLines.forEach { append(it).append('\n') }
                append('\n')
                append("-- compositor and driver lines from app.log (${compositor.size})").append('\n')
                compositor.forEach { append(it).append('\n') }
                append('\n')
                append("-- game launches with detailed logs: ${detailedGames.size}").append('\n')
                detailedGames.forEach { append(it.name).append('\n') }
                append("== session end ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())}\n")
            }
            // Appended after the start section, so one file covers the whole session.
            report.appendText(text)
            // Runs after the launches are listed, so the report may name launches this call then
            // deletes.
            capGames(File(dir, GAMES_DIR))
        }.onFailure { Log.w("GraphicsReport", "could not finish $FILE", it) }
    }

    /**
     * Keeps the detailed game logs bounded. A log that runs past its cap is
     * cut, and when the total is still over budget the oldest launches go.
     */
    internal fun capGames(
        games: File,
        fileMax: Long = GAME_FILE_MAX,
        totalMax: Long = GAMES_TOTAL_MAX,
    ) {
        // A missing games directory means no detailed logs were kept, so there is nothing to cap.
        if (!games.isDirectory) return

        // Cutting comes first, so the total below counts the cut sizes.
        games.walkTopDown().filter { it.isFile && it.length() > fileMax }.forEach {
            // A file that cannot be cut is skipped and the rest are still processed.
            runCatching { RandomAccessFile(it, "rw").use { raf -> raf.setLength(fileMax) } }
        }

        // Sorted by name, so the oldest launch comes first.
        val launches = games.listFiles()
            ?.filter { it.isDirectory }
            ?.sortedBy { it.name }
            .orEmpty()
            .toMutableList()

        // For example, launches of 50, 50 and 30 MB against 120 MB give 130. Dropping the oldest
        // leaves 80 and the loop stops.
        var total = launches.sumOf { dir -> dir.walkTopDown().filter { it.isFile }.sumOf { it.length() } }
        // size > 1 keeps the newest launch even when it alone exceeds totalMax.
        while (total > totalMax && launches.size > 1) {
            // The last launch is always kept.
            val oldest = launches.removeAt(0)
            // Measured before the delete, while the files still exist.
            total -= oldest.walkTopDown().filter { it.isFile }.sumOf { it.length() }
            FileUtils.delete(oldest)
        }
    }

    /** Splits st_rdev into the major device number. */
    internal fun major(dev: Long): Long = (dev ushr 32 and 0xfffff000u.toLong()) or (dev ushr 8 and 0xfff)

    /** Splits st_rdev into the minor device number. */
    internal fun minor(dev: Long): Long = (dev ushr 12 and 0xffffff00u.toLong()) or (dev and 0xff)
}
