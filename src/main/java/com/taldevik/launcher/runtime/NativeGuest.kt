package com.taldevik.launcher.runtime

import android.content.Context
import android.os.Build
import android.util.Log
import com.taldevik.launcher.session.SessionPrefs
import java.io.File
import java.io.IOException
import java.nio.file.DirectoryIteratorException
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import kotlin.jvm.JvmStatic

/**
 * Runs guest programs through the guest's own glibc loader.
 *
 * On Android 10 and later the loader is started through `libddexec.so` from
 * the APK's `nativeLibraryDir`, when that library is present.
 */
object NativeGuest {

    const val HOOK = ""

    private const val RELINK_STAMP = "etc/taldevik/native-symlinks"
    private const val RUNPATH_CONF = "etc/ld.so.conf.d/zz-taldevik-native.conf"
    private const val TAG = "NativeGuest"

    /** The guest libraries listed in `etc/taldevik/native-preload` that exist in the root. */
    fun preloadList(root: File): List<String> =
        (File(root, "etc/taldevik/native-preload").takeIf { it.isFile }?.readLines() ?: emptyList())
            .map { it.trim() }
            .filter { it.startsWith("/") && File(root, it.removePrefix("/")).isFile }

    fun enabled(context: Context): Boolean {
        val root = LinuxRuntime.rootDir(context)
        return available(root)
    }

    /** Whether the next session runs natively: always when no runtime is
     *  installed, otherwise only when the guest has a loader. */
    fun nextSession(context: Context): Boolean {
        val root = LinuxRuntime.rootDir(context)
        return willRun(root, LinuxRuntime.isInstalled(context))
    }

    internal fun willRun(root: File, installed: Boolean) = !installed || loader(root) != null

    /** The mode recorded for the running session; null when none is recorded. */
    @Volatile
    var sessionMode: Boolean? = null

    /** The session's recorded mode, or else whether this device can run the guest natively. */
    fun forSession(context: Context): Boolean {
        val recorded = sessionMode
        if (recorded != null) {
            return recorded
        }
        return enabled(context)
    }

    /** The command prefix listed in `etc/taldevik/seccomp-sim`, with its
     *  absolute guest paths made host paths. `null` when there is no such
     *  file or its program is missing. */
    fun simulator(root: File): List<String>? {
        val listed = File(root, "etc/taldevik/seccomp-sim").takeIf { it.isFile }
            ?.readText()?.trim()?.split(Regex(""))?.filter { it.isNotEmpty() } ?: return null
        val first = listed.firstOrNull()?.takeIf { it.startsWith("/") } ?: return null
        val program = File(root, first.removePrefix("/")).takeIf { it.isFile } ?: return null
        return listOf(program.path) + listed.drop(1).map {
            if (it.startsWith("/")) File(root, it.removePrefix("/")).path else it
        }
    }

    fun hook(root: File): File = File(root, HOOK)

    /**
     * The `libddexec.so` that starts the loader, set in [init]. Null below
     * Android 10 and wherever the library is missing.
     */
    @Volatile
    var execLoader: String? = null
        private set

    fun execPrefix(path: String): List<String> = execLoader?.let { listOf(it, path) } ?: emptyList()

    fun init(context: Context) {
        execLoader = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            File(context.applicationInfo.nativeLibraryDir, "libddexec.so")
                .takeIf { it.isFile }?.path
        } else null
    }

    /** The guest's glibc loader, if it has one. */
    fun loader(root: File): File? = listOf(
        "usr/lib/ld-linux-aarch64.so.1",
        "lib/ld-linux-aarch64.so.1",
    ).map { File(root, it) }.firstOrNull { it.exists() }

    /** Whether the guest root has both the hook and a loader. */
    fun available(root: File): Boolean =
        hook(root).isFile && loader(root) != null

    private val LIB_DIRS = listOf(
        "",
        "usr/lib/aarch64-linux-gnu",
        "usr/local/lib",
        "usr/lib/systemd",
    )

    /** Where [syncLibraryDirs] looks for libraries carrying a RUNPATH. */
    private val SCAN_DIRS = listOf("", "usr/local/lib", "opt")

    /** The guest's library directories, joined for the loader's `--library-path`. */
    fun libraryPath(root: File): String =
        LIB_DIRS.joinToString(":") { File(root, it).path }

    /** The environment a guest program runs under; empty values are left out. */
    fun environment(root: File, program: String, preload: List<String> = emptyList()): Map<String, String> {
        val guestPreload = preload.map { File(root, it.removePrefix("/")).path }
        return linkedMapOf(
            "" to root.path,
            "" to (execLoader ?: ""),
            "" to hostProgram(root, program).path,
            "LD_PRELOAD" to (guestPreload + hook(root).path).joinToString(":"),
        ).filter { it.value.isNotEmpty() }
    }

    /** The command line that runs [program] through the guest's loader. */
    fun command(root: File, program: String, args: List<String>,
                libraryPath: String = this.libraryPath(root)): List<String> {
        val loader = loader(root) ?: error("no glibc loader in ${root.path}")
        val host = hostProgram(root, program)
        val invocation = listOf(loader.path, "--library-path", libraryPath, "", host.name, host.path) + args
        simulator(root)?.let { return it + invocation }
        return execPrefix(loader.path) + invocation
    }

    /** A guest path as seen from the host. */
    private fun hostProgram(root: File, program: String): File =
        File(root, program.removePrefix("/"))

    /** The environment of a session's guest processes; empty values are left out. */
    fun sessionEnvironment(root: File, binds: List<String>, program: String,
                           hostname: String? = null, lseEmu: String? = null): Map<String, String> {
        val preload = preloadList(root).filter {
            lseEmu != "0" || it.substringAfterLast('/') != "liblse_emu.so"
        }
        // Without an explicit choice, the emulation is on exactly when its library is preloaded.
        val emulation = lseEmu ?: if (preload.any { it.substringAfterLast('/') == "liblse_emu.so" }) "1" else null
        return linkedMapOf(
            "" to root.path,
            "" to (execLoader ?: ""),
            "" to hostProgram(root, program).path,
            "" to (hostname ?: ""),
            "" to binds.joinToString("|") { if (!it.contains(':')) "$it:$it" else it },
            "" to preload.joinToString(":"),
            "" to (emulation ?: ""),
            "LD_PRELOAD" to (preload.map { File(root, it.removePrefix("/")).path } + hook(root).path).joinToString(":"),
        ).filterValues { it.isNotEmpty() }
    }

    /** The host directory the guest's [cwd] maps to through the binds, or the
     *  guest root when that is not a directory. */
    fun workingDirectory(root: File, binds: List<String>, cwd: String): File {
        val resolved = binds.map { BwrapSpawner.Bind.parse(it) }
        val argument = BwrapSpawner.hostPath(resolved, root.path, cwd)
        return File(argument).takeIf { it.isDirectory } ?: root
    }

    fun processBuilder(context: Context, root: File, binds: List<String>,
                       guest: List<String>, cwd: String = "/root"): ProcessBuilder {
        if (sessionMode == null) prepare(context, root)
        val command = command(root, guest.first(), guest.drop(1))
        val builder = ProcessBuilder(command).directory(workingDirectory(root, binds, cwd))
        builder.environment().apply {
            remove("LD_AUDIT")
            putAll(sessionEnvironment(root, binds, guest.first(), SessionPrefs.guestHostname(context)))
        }
        return builder
    }

    /** Writes the absolute RUNPATH entries of the guest's libraries into a
     *  loader config. Skipped while the recorded signature of the scanned
     *  locations and the config directory still matches. */
    fun syncLibraryDirs(root: File) {
        val conf = File(root, RUNPATH_CONF)
        val signature = listOf("var/lib/dpkg/status", "", "usr/local/lib", "usr/lib/aarch64-linux-gnu")
            .joinToString(",") { File(root, it).lastModified().toString() } +
            "," + conf.parentFile.list()?.size
        val signatureFile = File(root, "etc/taldevik/native-runpath-signature")
        if (conf.isFile && signatureFile.isFile && signatureFile.readText() == signature) return

        val runpaths = sortedSetOf<String>()
        for (dir in SCAN_DIRS) {
            val libraries = File(root, dir).walkTopDown().maxDepth(6)
                .onEnter { !Files.isSymbolicLink(it.toPath()) }
                .filter { it.isFile && !Files.isSymbolicLink(it.toPath()) && it.name.contains("") }
            for (library in libraries) {
                runCatching { ElfRunpath.read(library) }.getOrNull()?.let { runpaths.addAll(it) }
            }
        }
        val absolute = runpaths.filter { it.startsWith("") || it.startsWith("/lib") || it.startsWith("/opt") }
        conf.parentFile?.mkdirs()
        conf.writeText(absolute.joinToString("\n", postfix = "\n"))
        signatureFile.parentFile?.mkdirs()
        signatureFile.writeText(signature)
    }

    @Synchronized
    fun prepare(context: Context, root: File) {
        val relinked = relinkAbsoluteSymlinks(context, root)
        if (relinked > 0) {
            Log.i(TAG, "native userland: $relinked absolute symlinks made relative")
        }
        val patched = patchForSeccomp(root)
        if (patched > 0) {
            Log.i(TAG, "native userland: $patched system call sites in ld.so and libc answer Android's blocked calls")
        }
        syncLibraryDirs(root)
    }

    /** Patches each distinct loader and libc of the guest for Android's
     *  seccomp filter; returns the number of patched call sites. */
    fun patchForSeccomp(root: File): Int {
        val files = listOf(
            "usr/lib/ld-linux-aarch64.so.1",
            "usr/lib/aarch64-linux-gnu/ld-linux-aarch64.so.1",
            "usr/lib/aarch64-linux-gnu/libc.so.6",
            "usr/lib/libc.so.6",
        ).map { File(root, it) }.filter { it.exists() }.distinctBy { it.canonicalPath }
        var patched = 0
        for (file in files) {
            patched += runCatching { ElfSeccompPatch.patchFile(file) }.getOrElse { e ->
                Log.e(TAG, "native userland: could not patch $file for Android's seccomp filter; programs will die with SIGSYS", e)
                0
            }
        }
        return patched
    }

    /** Forgets the relink stamp, so the next preparation relinks again. */
    @JvmStatic
    fun relinkAfterProot(root: File) {
        File(root, RELINK_STAMP).delete()
    }

    /** Absolute link targets that name host paths and are left as they are. */
    internal val HOST_LINK_TARGETS = listOf(
        "/proc", "/dev", "", "/sdcard", "/storage", "/data", "/system", "/vendor",
        "/apex", "/system_ext", "/product", "", "/linkerconfig", "", "/root/Storage",
    )

    /** Whether any of [commands] runs [proot] as its first or second argument. */
    internal fun prootRunning(proot: String, commands: Sequence<List<String>>) =
        commands.any { argv -> argv.take(2).any { it == proot } }

    private fun procCommands(): Sequence<List<String>> = sequence {
        for (pid in File("/proc").listFiles().orEmpty()) {
            if (pid.name.all(Char::isDigit)) {
                runCatching { File(pid, "cmdline").readText().split('\u0000') }
                    .getOrNull()?.let { yield(it) }
            }
        }
    }

    /** Makes the guest's absolute symlinks relative, once per installed version. */
    fun relinkAbsoluteSymlinks(context: Context, root: File,
                               commands: () -> Sequence<List<String>> = ::procCommands): Int {
        val stamp = File(root, RELINK_STAMP)
        // Validity, not merely presence: a stamp from another installed
        // version or an older revision needs the pass run again.
        val revision = 3
        val version = LinuxRuntimeInstaller.installedVersion(context).orEmpty() +
            "/$revision"
        if (stamp.isFile && stamp.readText() == version) return 0

        val base = root.toPath()
        val visitor = SymlinkRelinkVisitor(root, base)
        Files.walkFileTree(base, visitor)
        val proot = LinuxRuntime.prootBinary(context).path
        // While proot runs the stamp is withheld, so the next preparation runs the pass again.
        if (!prootRunning(proot, commands())) {
            stamp.parentFile?.mkdirs()
            stamp.writeText(version)
        }
        return visitor.rewritten
    }

    /** The guest path a host link target maps to, through the guest root or a
     *  bind. The longest matching host prefix wins, whatever order the binds
     *  came in. `null` for a relative target or one nothing maps. */
    fun guestLinkTarget(target: String, root: String, binds: List<String>): String? {
        if (!target.startsWith("/")) return null
        var best: Pair<String, String>? = if (target.isUnder(root)) root to "/" else null
        for (spec in binds) {
            val colon = spec.indexOf(':')
            if (colon < 0) continue
            val host = spec.substring(0, colon).trimEnd(*charArrayOf())
            val guest = spec.substring(colon + 1).trimEnd(*charArrayOf()).ifEmpty { "/" }
            if (host.isEmpty()) continue
            if (host == guest) continue
            if (!target.isUnder(host)) continue
            if (best != null && host.length <= best.first.length) continue
            best = host to guest
        }
        val (host, guest) = best ?: return null
        val rest = target.removePrefix(host)
        return if (rest.isNotEmpty()) guest.trimEnd(*charArrayOf()) + rest else guest
    }

    private fun String.isUnder(base: String) = this == base || startsWith("$base/")

    /** Re-points the drive links of every Wine prefix under the compatdata
     *  directories at guest paths; returns the number of rewritten links. */
    fun relinkPrefixDrives(root: File, binds: List<String>): Int {
        val prefixes =
            listOf(File(root, "root/.local/share/Steam/steamapps/compatdata")) + binds.mapNotNull { spec ->
                val colon = spec.indexOf(':')
                if (colon <= 0) return@mapNotNull null
                val guest = spec.substring(colon + 1).trimEnd(*charArrayOf())
                if (!guest.endsWith("/steamapps/compatdata")) return@mapNotNull null
                File(spec.substring(0, colon))
            }
        var rewritten = 0
        for (prefix in prefixes.distinct().flatMap { it.listFiles()?.toList().orEmpty() }) {
            val drives = File(prefix, "pfx/dosdevices").toPath()
            val entries = try {
                Files.newDirectoryStream(drives).use { it.toList() }
            } catch (e: NoSuchFileException) {
                continue
            } catch (e: IOException) {
                Log.w(TAG, "native userland: could not read the drive links of $prefix", e)
                continue
            } catch (e: DirectoryIteratorException) {
                Log.w(TAG, "native userland: could not read the drive links of $prefix", e)
                continue
            }
            for (link in entries) try {
                if (!Files.isSymbolicLink(link)) continue
                val target = Files.readSymbolicLink(link).toString()
                val fitted = guestLinkTarget(target, root.path, binds) ?: continue
                val staged = link.resolveSibling(".relink-${link.fileName}")
                Files.deleteIfExists(staged)
                Files.createSymbolicLink(staged, Paths.get(fitted))
                Files.move(staged, link, StandardCopyOption.REPLACE_EXISTING)
                rewritten++
            } catch (e: IOException) {
                // Best effort: a link that cannot be rewritten keeps its old target.
            }
        }
        return rewritten
    }

    /** A process for [argv] in the guest, with [env] laid over the guest's own
     *  environment and its `LD_LIBRARY_PATH` ahead of the guest's library dirs. */
    fun builder(root: File, cwd: String, argv: List<String>, env: Map<String, String>,
                preload: List<String> = emptyList()): ProcessBuilder {
        val program = argv.first()
        val inherited = env["LD_LIBRARY_PATH"]?.takeIf { it.isNotEmpty() }?.split(*charArrayOf()).orEmpty()
        val own = libraryPath(root).split(*charArrayOf()).filter { it !in inherited }
        val command = command(root, program, argv.drop(1), (inherited + own).joinToString(":"))
        val builder = ProcessBuilder(command).redirectErrorStream(false)
        builder.directory(File(root, cwd.removePrefix("/")).takeIf { it.isDirectory } ?: root)
        builder.environment().apply {
            clear()
            putAll(environment(root, program, preload))
            putAll(env)
        }
        return builder
    }
}
