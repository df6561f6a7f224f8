package com.taldevik.launcher.runtime

import android.content.Context
import android.os.Environment
import android.os.Process
import android.system.Os
import com.taldevik.launcher.core.AddonPack
import com.taldevik.launcher.core.DeviceSupport
import java.io.File

/**
 * The Linux runtime: the guest root file system unpacked under the app's files dir, and the proot
 * command lines that run programs inside it.
 *
 * A bind is a proot bind spec, "host" or "host:guest".
 */
object LinuxRuntime {
    /** The guest root file system. */
    fun rootDir(context: Context): File = File(context.filesDir, "rootfs")

    /** Whether the root file system has been unpacked (it may still lack its version stamp). */
    fun hasRootfs(context: Context): Boolean =
        File(rootDir(context), "usr/bin").isDirectory && File(rootDir(context), "etc").isDirectory

    /** Whether the runtime is installed and complete. */
    fun isInstalled(context: Context): Boolean =
        hasRootfs(context) && LinuxRuntimeInstaller.installedVersion(context) != null

    /** The running session's host-side folder (its devices, feeds and sockets). */
    fun sessionRoot(context: Context): File = File(context.filesDir, "session")

    /** Logs of the runtime's tools and sessions. */
    fun logDir(context: Context): File = File(context.filesDir, "logs")

    /** The shared storage the guest sees as /sdcard, or null when the app cannot read it. */
    fun sharedStorage(context: Context): File? =
        Environment.getExternalStorageDirectory()?.takeIf { it.isDirectory && it.canRead() }

    fun prootBinary(context: Context): File = AddonPack.PROOT.file(context, "libproot.so")

    fun prootLoader(context: Context): File = AddonPack.PROOT.file(context, "libproot-loader.so")

    fun prootTempDir(context: Context): File = File(context.cacheDir, "proot-tmp").apply { mkdirs() }

    /** proot's own library folder, or "" when the pack carries none. */
    fun prootLibraryPath(context: Context): String =
        File(AddonPack.PROOT.dir(context), "lib").takeIf { it.isDirectory }?.path.orEmpty()

    @Volatile private var lastBinds: List<String>? = null

    /**
     * The binds of a guest command: the kernel file systems, the session's devices and runtime
     * folder, shared storage as /sdcard, then [extra]. The set is remembered for [lastBinds].
     */
    fun binds(
        context: Context,
        sessionRoot: File?,
        runtimeDir: File?,
        sharedStorage: File?,
        extra: List<String>?,
    ): List<String> {
        val binds = mutableListOf("/dev", "/proc", "/sys")
        binds += "${context.cacheDir.path}:/tmp"
        if (sessionRoot != null) {
            File(sessionRoot, "dev/input").apply { mkdirs() }.takeIf { it.isDirectory }?.let { binds += "${it.path}:/dev/input" }
            binds += "${sessionRoot.path}:/run/taldevik"
        }
        if (runtimeDir != null) binds += "${runtimeDir.path}:/run/user/0"
        if (sharedStorage != null) binds += "${sharedStorage.path}:/sdcard"
        extra?.let { binds += it }
        val distinct = binds.distinct()
        lastBinds = distinct
        runCatching { File(sessionRoot(context), "binds").apply { parentFile?.mkdirs() }.writeText(distinct.joinToString("\n")) }
        return distinct
    }

    /** The binds last used for a guest command, also after the app process was restarted. */
    fun lastBinds(context: Context): List<String> =
        lastBinds ?: runCatching {
            File(sessionRoot(context), "binds").readLines().filter { it.isNotEmpty() }
        }.getOrDefault(listOf("/dev", "/proc", "/sys"))

    /** proot with fake root and [workingDir], without binds; callers add "-b" pairs and argv. */
    fun rootPrefix(context: Context, root: File, workingDir: String): MutableList<String> =
        mutableListOf(prootBinary(context).path, "--kill-on-exit", "--link2symlink", "-0", "-r", root.path, "-w", workingDir)

    /** proot running [argv] in [root] with [binds]. */
    fun commandWithBinds(context: Context, root: File, binds: List<String>, argv: List<String>): List<String> =
        commandWithBinds(context, root, binds, argv, false)

    private fun commandWithBinds(
        context: Context,
        root: File,
        binds: List<String>,
        argv: List<String>,
        fakeRoot: Boolean,
    ): List<String> {
        val command = mutableListOf(prootBinary(context).path, "--kill-on-exit", "--link2symlink")
        if (fakeRoot) command += "-0"
        command += listOf("-r", root.path, "-w", "/root")
        binds.forEach { command += "-b"; command += it }
        command += argv
        return command
    }

    fun command(
        context: Context,
        sessionRoot: File?,
        runtimeDir: File?,
        sharedStorage: File?,
        argv: List<String>,
    ): List<String> = command(context, sessionRoot, runtimeDir, sharedStorage, null, argv, false)

    /** proot running [argv] in the runtime with the [binds] of these folders; [fakeRoot] adds -0. */
    fun command(
        context: Context,
        sessionRoot: File?,
        runtimeDir: File?,
        sharedStorage: File?,
        extra: List<String>?,
        argv: List<String>,
        fakeRoot: Boolean,
    ): List<String> = commandWithBinds(
        context, rootDir(context), binds(context, sessionRoot, runtimeDir, sharedStorage, extra), argv, fakeRoot,
    )

    /** Adds the app's Android user and group to the guest's passwd and group files. */
    fun writeAccounts(context: Context) {
        val etc = File(rootDir(context), "etc")
        if (!etc.isDirectory) return
        val uid = Process.myUid()
        val name = "aid_" + (context.packageManager.getNameForUid(uid) ?: uid.toString()).replace(Regex("[^A-Za-z0-9_]"), "_")
        fun ensure(file: File, line: String, id: String) {
            val text = runCatching { file.readText() }.getOrDefault("")
            if (text.lines().any { it.split(':').getOrNull(2) == id }) return
            file.appendText((if (text.isEmpty() || text.endsWith("\n")) "" else "\n") + line + "\n")
        }
        ensure(File(etc, "passwd"), "$name:x:$uid:$uid::/root:/bin/sh", uid.toString())
        ensure(File(etc, "group"), "$name:x:$uid:", uid.toString())
    }

    private fun thermalZones(): List<File> =
        File("/sys/class/thermal").listFiles { f -> f.name.startsWith("thermal_zone") }?.sortedBy { it.name }.orEmpty()

    private fun zoneType(zone: File): String = runCatching { File(zone, "type").readText().trim().lowercase() }.getOrDefault("")

    /** The thermal zones that measure the CPU cores. */
    fun cpuTempZones(): List<File> =
        thermalZones().filter { zone -> zoneType(zone).let { it.startsWith("cpu") || it.contains("cpuss") } && File(zone, "temp").canRead() }

    /** A file holding the GPU's busy percent, or null when the GPU exposes none. */
    fun gpuLoadSource(): String? = listOf(
        "/sys/class/kgsl/kgsl-3d0/gpu_busy_percentage",
        "/sys/kernel/gpu/gpu_busy",
        "/sys/class/misc/mali0/device/utilization",
    ).firstOrNull { File(it).canRead() }

    /** The temp file of the GPU's thermal zone, or null. */
    fun gpuTempSource(): String? =
        thermalZones().firstOrNull { zoneType(it).contains("gpu") && File(it, "temp").canRead() }?.let { File(it, "temp").path }

    /** The host GPU device the guest sees as its render node. */
    fun gpuStandIn(context: Context): String = when {
        DeviceSupport.adreno() -> "/dev/kgsl-3d0"
        DeviceSupport.mali() -> "/dev/mali0"
        else -> File("/dev/dri").listFiles { f -> f.name.startsWith("renderD") }?.minByOrNull { it.name }?.path
            ?: throw IllegalStateException("no GPU device")
    }

    /** "major:minor" of a device node, or null when it cannot be read. */
    fun deviceNumbers(node: String): String? = runCatching {
        val rdev = Os.stat(node).st_rdev
        val major = ((rdev ushr 8) and 0xfff) or ((rdev ushr 32) and 0xfffff000L)
        val minor = (rdev and 0xff) or ((rdev ushr 12) and 0xffffff00L)
        "$major:$minor"
    }.getOrNull()
}
