/*
 * Watches /proc/meminfo on a daemon thread and, when free memory is low and the file cache has
 * grown past a baseline, asks the kernel through the native bridge to drop cached pages of large
 * files under the given roots. parse reads free and file-cache kilobytes, and shouldTrim compares
 * them with the baseline. bigFiles collects regular files of at least MIN_FILE_BYTES, and drop
 * passes each path to PageCacheNative. The poll loop keeps the file list, baseline and rescan time
 * as local state.
 */
package com.taldevik.launcher.session

import android.util.Log
import java.io.File
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

object PageCacheTrim {

    private const val TAG = "PageCacheTrim"
    private const val POLL_MS = 3_000L
    /**
     * The file list is rebuilt at most once per interval and only during a trim pass, so files
     * created meanwhile wait for the next rescan.
     */
    private const val RESCAN_MS = 120_000L
    // Only files at least this large are collected for trimming.
    const val MIN_FILE_BYTES = 8L shl 20

    /**
     * Both values are in kB, and fileKb is Active(file) plus Inactive(file).
     */
    data class Mem(val freeKb: Long, val fileKb: Long)

    private fun parseField(text: String, field: String): Long? {
        // Match "<field>:   <n> kB" at the start of a line of /proc/meminfo.
        val m = Regex("(?m)^$field:\\s+(\\d+) kB").find(text) ?: return null
        return m.groupValues[1].toLongOrNull()
    }

    /**
     * Returns null if any field is missing, so that poll is skipped. For example, MemFree 900000,
     * Active(file) 500000 and Inactive(file) 300000 give Mem(900000, 800000).
     */
    fun parse(meminfo: String): Mem? {
        val free = parseField(meminfo, "MemFree") ?: return null
        val act = parseField(meminfo, "Active\\(file\\)") ?: return null
        val ina = parseField(meminfo, "Inactive\\(file\\)") ?: return null
        return Mem(free, act + ina)
    }

    // Only pay for a drop when (a) headroom is low AND (b) the file
    // cache has grown meaningfully since the last pass.
    fun shouldTrim(mem: Mem, baselineFileKb: Long): Boolean {
        // For example, free 900000 with baseline 700000 and fileKb 850000 gives grew 150000, which
        // passes the 1G floor rule. At free 2000000 it would need 786432.
        val grew = mem.fileKb - baselineFileKb
        return (mem.freeKb < 2_621_440L && grew >= 786_432L) || // free<2.5G & grew>=768M
               (mem.freeKb < 1_048_576L && grew >= 131_072L) // hard floor: free<1G & grew>=128M
    }

    /** Spawn the poller. [roots] is re-evaluated when the file set is rescanned. */
    fun start(roots: () -> List<File>, alive: () -> Boolean) {
        Thread({
            var files = emptyList<File>()
            // Starting at zero makes the first low-memory pass treat the whole file cache as
            // growth.
            var baselineFileKb = 0L
            var lastRescan = 0L
            var cycles = 0
            var loggedFail = false
            while (alive()) {
                runCatching {
                    val meminfo = File("/proc/meminfo").readText()
                    val m = parse(meminfo) ?: return@runCatching
                    if (!shouldTrim(m, baselineFileKb)) return@runCatching

                    val now = System.currentTimeMillis()
                    // Because lastRescan starts at zero, the first trim pass always scans.
                    if (now - lastRescan > RESCAN_MS) {
                        files = roots().flatMap { bigFiles(it) }
                        lastRescan = now
                    }
                    val t0 = System.nanoTime()
                    files.forEach { drop(it) }
                    val after = parse(File("/proc/meminfo").readText())
                    // The post-drop cache size becomes the new baseline, or the pre-drop size if
                    // the re-read fails.
                    baselineFileKb = after?.fileKb ?: m.fileKb
                    cycles++
                    Log.i(
                        TAG, "trim #$cycles: free ${m.freeKb / 1024} -> ${after?.freeKb?.div(1024)} MB, " +
                            "file cache ${m.fileKb / 1024} -> ${after?.fileKb?.div(1024)} MB, " +
                            "${files.size} files, ${(System.nanoTime() - t0) / 1_000_000} ms"
                    )
                }.onFailure {
                    // Only the first failure is logged, and later ones pass silently.
                    if (!loggedFail) { Log.w(TAG, "trim failed: $it"); loggedFail = true }
                }
                Thread.sleep(POLL_MS)
            }
        }, "page-cache-trim").apply { isDaemon = true }.start()
    }

    @Throws(IOException::class)
    internal fun bigFiles(root: File): List<File> {
        val out = ArrayList<File>()
        // walkFileTree does not follow links by default, so a symlinked root is resolved first. A
        // dangling link yields an empty list.
        val start: Path = if (Files.isSymbolicLink(root.toPath())) {
            try {
                root.toPath().toRealPath()
            } catch (_: IOException) {
                return out
            }
        } else {
            root.toPath()
        }
        Files.walkFileTree(start, object : SimpleFileVisitor<Path>() {
            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                if (attrs.isRegularFile && attrs.size() >= MIN_FILE_BYTES) out += file.toFile()
                return FileVisitResult.CONTINUE
            }
            // Unreadable entries are skipped so one bad path doesn't abort the walk.
            override fun visitFileFailed(file: Path, exc: IOException) = FileVisitResult.CONTINUE
            override fun postVisitDirectory(dir: Path, exc: IOException?) = FileVisitResult.CONTINUE
        })
        return out
    }

    // Hand the file's path to the native shim to drop its cached pages.
    private fun drop(file: File) {
        // The native result is ignored, so a failure on one file doesn't stop the rest.
        PageCacheNative.fadviseDontNeed(file.path)
    }
}
