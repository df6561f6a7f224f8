/*
 * Unpacks a downloaded store archive into the staging folder `work`, choosing a path from the kind
 * that ItchArchives reports. Zip, 7z, tar and gz, xz or bz2 files are streamed in-process with
 * Commons Compress, and each entry name goes through target so nothing is written outside `work`.
 * Rar files, and 7z files that need more decoder memory than allowed, are handed to bsdtar running
 * in the Linux runtime through GuestCommand. The extraction loops share the `cancelled` flag, stop
 * when it is set, and throw TooLarge once the unpacked bytes pass `limit`. Callers set `work` and
 * `limit` before calling unpack.
 */
package com.taldevik.launcher.stores

import android.content.Context
import com.taldevik.launcher.runtime.GuestCommand
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.stores.download.DownloadQueue
import com.taldevik.launcher.stores.itch.ItchArchives
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicBoolean
import org.apache.commons.compress.MemoryLimitException
import org.apache.commons.compress.archivers.sevenz.SevenZFile
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.archivers.zip.ZipFile
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream

/**
 * `unsupported` and `extractFailed` are string resource ids formatted through `app.getString`,
 * `label` prefixes every log line, and `logName` is passed through to GuestCommand.
 */
class StoreArchiveUnpacker(
    private val app: Context,
    private val cancelled: AtomicBoolean,
    private val label: String,
    private val unsupported: Int,
    private val extractFailed: Int,
    private val logName: String,
) {
    /**
     * Must point at the staging folder before unpack runs, because target resolves every entry
     * under it and unrar passes it to bsdtar as the `-C` destination.
     */
    var work: File = File("")
    /**
     * A byte cap on the output, counted cumulatively over all entries of one archive rather than
     * per file; bsdtar jobs compare it with the listed sizes before anything is extracted.
     */
    var limit: Long = Long.MAX_VALUE

    /**
     * Adapts a download job: progress goes to the handle's stage progress and log lines go to the
     * handle's log.
     */
    fun unpack(archive: File, filename: String, handle: DownloadQueue.JobHandle) =
        unpack(archive, filename, { done, total -> handle.stageProgress(done, total) }, handle::log)

    /**
     * Unpacks one archive into [work], dispatching on the kind of the file.
     * The caller owns the staging area and its cleanup.
     */
    fun unpack(
        archive: File,
        filename: String,
        progress: (done: Long, total: Long) -> Unit,
        log: (String) -> Unit,
    ) {
        // The exe and fallback branches copy the whole file under its own name and throw
        // IllegalStateException if that name resolves outside `work`.
        when (val kind = ItchArchives.kind(archive, filename)) {
            // Formats without native support go to the runtime's bsdtar, which
            // writes straight into [work].
            "rar" -> unrar(archive, progress, log, kind)
            "7z" -> try {
                // Files already written by a failed in-process attempt stay in `work` when the
                // archive is handed to bsdtar.
                sevenZip(archive, progress, log)
            } catch (_: MemoryLimitException) {
                log("$label: ${archive.name} needs more memory than the app has, unpacking it in the runtime")
                unrar(archive, progress, log, kind)
            }
            "zip" -> unzip(archive, progress, log)
            // A compressed file unpacks as a tar when it holds one; otherwise it
            // is decompressed into a single file.
            "gz", "xz", "bz2" -> untar(archive, kind, progress, log) ?: single(archive, kind, progress, log)
            "tar" -> untar(archive, null, progress, log)
            // A Windows executable is kept as it is.
            "exe" -> copy(archive, target(filename.ifBlank { "game.exe" }) ?: throw IllegalStateException("archive"))
            // Anything else is kept as it is.
            else -> copy(archive, target(filename.ifBlank { "game" }) ?: throw IllegalStateException("archive"))
        }
    }

    /** Resolves [name] under [work], refusing anything that escapes it. */
    private fun target(name: String): File? {
        // Backslashes become slashes, so a Windows-style name such as `data\a.pak` lands in a
        // subfolder instead of producing one odd file name.
        val file = File(work, name.replace('\\', '/'))
        val root = work.canonicalPath
        val path = file.canonicalPath
        // With work `/s`, the name `../x` resolves to `/x` and is refused. The appended separator
        // stops a sibling such as `/s2` from passing the prefix test. An empty name resolves to
        // `work` itself.
        return if (path == root || path.startsWith(root + File.separator)) file else null
    }

    /**
     * Unpacks through the runtime's bundled bsdtar, which writes straight into
     * the staging area.
     */
    private fun unrar(
        archive: File,
        progress: (done: Long, total: Long) -> Unit,
        log: (String) -> Unit,
        kind: String,
    ) {
        // The runtime must be installed before bsdtar can run; otherwise the error message is
        // formatted with the archive kind.
        if (!LinuxRuntime.isInstalled(app)) throw IllegalStateException(app.getString(unsupported, kind))
        // A staging area outside the app's own storage is bound into the runtime.
        val appRoots = listOf(app.filesDir, app.cacheDir)
        // The trailing slash stops a folder that merely shares a prefix with filesDir or cacheDir
        // from counting as inside them; bind paths are passed only for folders outside both.
        val inApp = appRoots.any { work.absolutePath.startsWith(it.absolutePath + "/") }
        val binds = if (inApp) null else listOf(work.absolutePath)
        // Listing first sizes the job and rejects an over-limit archive before
        // anything unpacks into the runtime.
        var total = 0L
        var size = 0L
        // Every listing line counts toward `total`, and its size is added when LISTED_SIZE
        // matches. A line that does not match adds 0.
        unrarBsdtar(binds, listOf("-tvf", archive.absolutePath)) { line ->
            total++
            size += LISTED_SIZE.find(line)?.groupValues?.get(1)?.toLongOrNull() ?: 0L
        }
        // Only the sizes declared in the listing are checked; the extraction that follows counts
        // no bytes.
        if (size > limit) throw TooLarge()
        var done = 0L
        // The last lines that are not progress, logged when bsdtar fails.
        val stderr = ArrayDeque<String>()
        // In verbose extract mode each extracted entry prints a line starting with `x `, which
        // advances progress against the listed count.
        val code = unrarBsdtar(binds, listOf("-xvf", archive.absolutePath, "-C", work.absolutePath)) { line ->
            if (line.startsWith("x ")) progress(++done, total)
            else {
                // Keeps a rolling window of the last five lines that are not progress lines,
                // dropping the oldest first.
                if (stderr.size == 5) stderr.removeFirst()
                stderr.addLast(line)
            }
        }
        // A cancelled run returns normally whatever the exit code, so cancellation is not reported
        // as an extraction failure.
        if (cancelled.get()) return
        if (code != 0) {
            log("$label: bsdtar exited $code: ${stderr.joinToString(" | ")}")
            throw IllegalStateException(app.getString(extractFailed, code))
        }
    }

    /**
     * Runs bsdtar in the runtime with stderr merged into the same line stream and returns its exit
     * code. Lines starting with `proot ` are dropped so they do not count as entries or errors.
     */
    private fun unrarBsdtar(
        binds: List<String>?,
        args: List<String>,
        onOutput: (String) -> Unit,
    ): Int {
        return GuestCommand.run(
            app,
            listOf("/usr/bin/bsdtar") + args,
            logName = logName,
            binds = binds,
            mergeStderr = true,
            cancelled = cancelled,
            onLine = { line ->
                // proot's own messages are not bsdtar output.
                if (!line.startsWith("proot ")) onOutput(line)
            },
        )
    }

    /** Streams each entry to disk. */
    private fun sevenZip(
        archive: File,
        progress: (done: Long, total: Long) -> Unit,
        log: (String) -> Unit,
    ) {
        // Progress pairs uncompressed bytes written with the compressed file size, so `done` can
        // pass `size`.
        val size = archive.length()
        val buf = ByteArray(64 * 1024)
        var done = 0L
        // The decoder may use at most a quarter of the heap; past that it throws
        // MemoryLimitException and the caller hands the archive to bsdtar.
        val memoryKb = (Runtime.getRuntime().maxMemory() / 4 / 1024)
            .coerceIn(32 * 1024, Int.MAX_VALUE.toLong()).toInt()
        Files.newByteChannel(archive.toPath()).use { channel ->
            SevenZFile.builder().setSeekableByteChannel(channel).setMaxMemoryLimitKb(memoryKb).get().use { sevenZ ->
                while (!cancelled.get()) {
                    // Cancellation is checked between entries and between chunks, so a cancel
                    // leaves the current file partly written.
                    val entry = sevenZ.nextEntry ?: break
                    // An entry that escapes `work` is logged and skipped rather than failing the
                    // whole archive.
                    val dest = target(entry.name)
                    if (dest == null) {
                        log("$label: skipped an entry outside the game folder")
                        continue
                    }
                    if (entry.isDirectory) {
                        dest.mkdirs()
                        continue
                    }
                    dest.parentFile?.mkdirs()
                    FileOutputStream(dest).use { out ->
                        while (!cancelled.get()) {
                            val n = sevenZ.read(buf, 0, buf.size)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            done += n
                            // Because `done` runs across all entries, the limit applies to the
                            // total unpacked size and not to each file.
                            if (done > limit) throw TooLarge()
                            progress(done, size)
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null when a compressed file holds no tar, or when cancelled, so
     * the caller decompresses it as a single file; a plain tar that cannot be
     * read throws.
     */
    private fun untar(
        archive: File,
        compression: String?,
        progress: (done: Long, total: Long) -> Unit,
        log: (String) -> Unit,
    ): Unit? {
        // Returns Unit when at least one entry was read. The `return null` statements inside the
        // lambdas leave untar itself, because runCatching and use are inline.
        val size = archive.length()
        val buf = ByteArray(64 * 1024)
        var done = 0L
        var entries = 0
        // runCatching also catches TooLarge. It is thrown only after an entry has been counted, so
        // the handler below throws it again.
        runCatching {
            FileInputStream(archive).use { fis ->
                val raw: InputStream = when (compression) {
                    "gz" -> GzipCompressorInputStream(BufferedInputStream(fis))
                    "bz2" -> BZip2CompressorInputStream(BufferedInputStream(fis))
                    "xz" -> XZCompressorInputStream(BufferedInputStream(fis))
                    else -> BufferedInputStream(fis)
                }
                raw.use { source ->
                    TarArchiveInputStream(source).use { tar ->
                        while (true) {
                            if (cancelled.get()) return null
                            val entry = tar.nextEntry ?: break
                            entries++
                            val dest = target(entry.name)
                            if (dest == null) {
                                log("$label: skipped an entry outside the game folder")
                                continue
                            }
                            if (entry.isDirectory) {
                                dest.mkdirs()
                                continue
                            }
                            dest.parentFile?.mkdirs()
                            FileOutputStream(dest).use { out ->
                                while (true) {
                                    if (cancelled.get()) return null
                                    val n = tar.read(buf, 0, buf.size)
                                    if (n < 0) break
                                    out.write(buf, 0, n)
                                    done += n
                                    if (done > limit) throw TooLarge()
                                    progress(done, size)
                                }
                            }
                        }
                    }
                }
            }
        }.getOrElse {
            // Only a compressed file may turn out not to be a tar, and only before any entry is read.
            if (compression == null || entries > 0) throw it
            return null
        }
        // A plain tar with no entries also returns null here, and the caller ignores that result.
        return if (entries > 0) Unit else null
    }

    private fun single(
        archive: File,
        compression: String?,
        progress: (done: Long, total: Long) -> Unit,
        log: (String) -> Unit,
    ) {
        // Only the last extension is removed: `game.x86_64.gz` becomes `game.x86_64`, and `.gz`
        // becomes blank and falls back to `game`.
        val name = archive.name.substringBeforeLast('.').ifBlank { "game" }
        val dest = target(name) ?: throw IllegalStateException("archive")
        dest.parentFile?.mkdirs()
        val size = archive.length()
        val buf = ByteArray(64 * 1024)
        var done = 0L
        FileInputStream(archive).use { fis ->
            val raw: InputStream = when (compression) {
                "bz2" -> BZip2CompressorInputStream(BufferedInputStream(fis))
                "xz" -> XZCompressorInputStream(BufferedInputStream(fis))
                else -> GzipCompressorInputStream(BufferedInputStream(fis))
            }
            raw.use { source ->
                FileOutputStream(dest).use { out ->
                    while (!cancelled.get()) {
                        val n = source.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        if (done > limit) throw TooLarge()
                        progress(done, size)
                    }
                }
            }
        }
    }

    /**
     * Checks neither the cancel flag nor `limit`, and copies in 128 KiB chunks.
     */
    private fun copy(source: File, dest: File) {
        dest.parentFile?.mkdirs()
        source.inputStream().use { input -> dest.outputStream().use { out -> input.copyTo(out, 128 * 1024) } }
    }

    private fun unzip(
        archive: File,
        progress: (done: Long, total: Long) -> Unit,
        log: (String) -> Unit,
    ) {
        val size = archive.length()
        val buf = ByteArray(64 * 1024)
        var done = 0L
        // ZipFile reads the archive's central directory, and entries are walked in that order.
        ZipFile.builder().setFile(archive).get().use { zip ->
            for (entry in zip.entries) {
                // Returning between entries keeps every file written so far, and the caller still
                // owns cleanup.
                if (cancelled.get()) return
                val dest = target(entry.name)
                if (dest == null) {
                    log("$label: skipped an entry outside the game folder")
                    continue
                }
                if (entry.isDirectory) {
                    dest.mkdirs()
                    continue
                }
                dest.parentFile?.mkdirs()
                zip.getInputStream(entry).use { input ->
                    FileOutputStream(dest).use { out ->
                        while (!cancelled.get()) {
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            done += n
                            // TooLarge is an IOException, so a caller catching IOException also
                            // catches this limit breach.
                            if (done > limit) throw TooLarge()
                            progress(done, size)
                        }
                    }
                }
            }
        }
    }

    /** `bsdtar -tvf` lines start with mode, links, owner and group, then the size. */
    private companion object {
        /**
         * For `-rw-r--r-- 0 user group 4096 ...` the capture is 4096. Directory lines add their
         * listed size too.
         */
        val LISTED_SIZE = Regex("^\\S+\\s+\\d+\\s+\\S+\\s+\\S+\\s+(\\d+)\\s")
    }

    /** Thrown when the unpacked bytes exceed [limit]. */
    class TooLarge : IOException()
}
