package com.taldevik.launcher.runtime

import android.content.Context
import android.system.Os
import android.util.Log
import com.taldevik.launcher.core.Downloader
import com.taldevik.launcher.core.FileUtils
import com.taldevik.launcher.core.Hashes
import java.io.BufferedInputStream
import java.io.File
import java.io.InputStream
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.CompressorStreamFactory
import org.json.JSONObject

/**
 * Downloads the Linux runtime pack named by the release catalog, checks its digest and unpacks it
 * as [LinuxRuntime.rootDir]. The installed version is stamped only after the whole pack is in
 * place, so an interrupted install reads as not installed.
 */
object LinuxRuntimeInstaller {
    private const val TAG = "LinuxRuntimeInstaller"

    /** The release catalog: a JSON object with version, url, sha256 and size. */
    @Volatile internal var catalogUrl = "https://releases.example/download/runtime/latest.json"

    class Release(val version: String, val url: String, val sha256: String, val size: Long)

    enum class Step { DOWNLOADING, VERIFYING, EXTRACTING, OTHER }

    fun interface ProgressListener {
        /** [percent] is -1 while unknown. */
        fun onProgress(stage: String, percent: Int)

        fun onProgress(step: Step, stage: String, percent: Int) = onProgress(stage, percent)
    }

    @Volatile private var busy = false
    @Volatile private var removing = false
    @Volatile private var maintaining = false
    @Volatile private var lastCatalogError: String? = null
    @Volatile private var lastInstallError: String? = null

    fun isBusy(): Boolean = busy || removing || maintaining
    fun isRemoving(): Boolean = removing
    fun isMaintaining(): Boolean = maintaining

    /** Why the last [fetchRelease] gave null. */
    fun catalogError(): String? = lastCatalogError

    /** Why the last [install] failed. */
    fun installError(): String? = lastInstallError

    private fun stamp(context: Context) = File(context.filesDir, "rootfs.version")

    /** The installed runtime's version, or null when none is completely installed. */
    fun installedVersion(context: Context): String? =
        FileUtils.readString(stamp(context))?.trim()?.takeIf { it.isNotEmpty() && LinuxRuntime.hasRootfs(context) }

    /** Reads the catalog; null when it cannot be fetched or read ([catalogError] says why). */
    fun fetchRelease(): Release? {
        val text = Downloader.downloadString(catalogUrl)
        if (text == null) {
            lastCatalogError = "unreachable"
            return null
        }
        return try {
            val json = JSONObject(text)
            Release(json.getString("version"), json.getString("url"), json.getString("sha256"), json.optLong("size", -1L))
                .also { lastCatalogError = null }
        } catch (e: Exception) {
            lastCatalogError = "unreadable: ${e.message}"
            null
        }
    }

    /** Downloads, verifies and unpacks [release]. Returns false on failure ([installError] says why). */
    fun install(context: Context, release: Release, listener: ProgressListener?): Boolean {
        synchronized(this) {
            if (busy) {
                lastInstallError = "busy"
                return false
            }
            busy = true
        }
        val archive = File(context.cacheDir, "runtime-${release.version}.pack")
        try {
            listener?.onProgress(Step.DOWNLOADING, "Downloading", 0)
            val downloaded = Downloader.downloadFile(release.url, archive, true) { fraction ->
                listener?.onProgress(Step.DOWNLOADING, "Downloading", (fraction * 100).toInt().coerceIn(0, 100))
            }
            if (!downloaded) return fail("download failed")
            listener?.onProgress(Step.VERIFYING, "Verifying", -1)
            if (!Hashes.sha256(archive).equals(release.sha256, ignoreCase = true)) {
                archive.delete()
                return fail("checksum mismatch")
            }
            val root = LinuxRuntime.rootDir(context)
            val staging = File(root.parentFile, root.name + ".new")
            FileUtils.delete(staging)
            if (!extract(context, archive, staging, listener)) return fail(lastInstallError ?: "extract failed")
            stamp(context).delete()
            // The user's home (Steam, games, settings) moves over from the runtime it replaces.
            val home = File(root, "root")
            val movedHome = home.isDirectory
            if (movedHome) {
                val fresh = File(staging, "root")
                FileUtils.delete(fresh)
                if (!home.renameTo(fresh)) return fail("could not keep the home folder")
            }
            FileUtils.delete(root)
            if (!staging.renameTo(root)) {
                if (movedHome && (root.isDirectory || root.mkdirs())) File(staging, "root").renameTo(home)
                return fail("could not move the runtime into place")
            }
            FileUtils.writeString(stamp(context), release.version)
            LinuxRuntime.writeAccounts(context)
            archive.delete()
            lastInstallError = null
            listener?.onProgress(Step.OTHER, "Done", 100)
            return true
        } catch (e: Exception) {
            Log.e(TAG, "install ${release.version}", e)
            return fail(e.message ?: e.javaClass.simpleName)
        } finally {
            busy = false
        }
    }

    private fun fail(reason: String): Boolean {
        Log.e(TAG, "install failed: $reason")
        lastInstallError = reason
        return false
    }

    /**
     * Unpacks a tar archive (plain or compressed with xz, gzip, bzip2 or zstd) into [target],
     * keeping symbolic links, hard links and modes. Returns false when the archive is unreadable.
     */
    fun extract(context: Context, archive: File, target: File, listener: ProgressListener?): Boolean = try {
        target.mkdirs()
        val base = target.canonicalFile
        val total = archive.length().coerceAtLeast(1)
        val counting = CountingInput(BufferedInputStream(archive.inputStream(), 256 * 1024))
        val decoded: InputStream = runCatching {
            CompressorStreamFactory().createCompressorInputStream(counting)
        }.getOrElse { counting }
        TarArchiveInputStream(decoded).use { tar ->
            val links = mutableListOf<Pair<File, File>>()
            var lastPercent = -1
            while (true) {
                val entry: TarArchiveEntry = tar.nextEntry ?: break
                val name = entry.name.removePrefix("./")
                // Entries that would climb out of the target are skipped; the check is on the
                // name, since the guest's absolute symbolic links point outside the target.
                if (name.split('/').any { it == ".." }) continue
                val out = File(target, name)
                // Paths that resolve outside the target through earlier links are skipped as well.
                if (!isInside(base, if (entry.isSymbolicLink) out.parentFile ?: target else out)) continue
                when {
                    entry.isDirectory -> out.mkdirs()
                    entry.isSymbolicLink -> {
                        out.parentFile?.mkdirs()
                        out.delete()
                        Os.symlink(entry.linkName, out.path)
                    }
                    entry.isLink -> links += out to File(target, entry.linkName.removePrefix("./"))
                    else -> {
                        out.parentFile?.mkdirs()
                        out.outputStream().use { tar.copyTo(it, 256 * 1024) }
                    }
                }
                // Directories stay writable for the owner, so their entries can still be unpacked.
                if (!entry.isSymbolicLink) runCatching { Os.chmod(out.path, (entry.mode and 0xfff) or if (entry.isDirectory) 0x80 else 0) }
                val percent = (counting.count * 100 / total).toInt()
                if (percent != lastPercent) {
                    lastPercent = percent
                    listener?.onProgress(Step.EXTRACTING, "Unpacking", percent)
                }
            }
            // Hard links are copies here: the files they name may come later in the archive.
            for ((link, source) in links) {
                link.parentFile?.mkdirs()
                if (source.isFile) source.copyTo(link, overwrite = true)
            }
        }
        true
    } catch (e: Exception) {
        Log.e(TAG, "extract ${archive.name}", e)
        lastInstallError = "extract failed: ${e.message}"
        false
    }

    private fun isInside(base: File, file: File): Boolean {
        val path = file.canonicalPath
        return path == base.path || path.startsWith(base.path + File.separator)
    }

    private class CountingInput(input: InputStream) : java.io.FilterInputStream(input) {
        var count = 0L

        override fun read(): Int = super.read().also { if (it >= 0) count++ }

        override fun read(b: ByteArray, off: Int, len: Int): Int =
            super.read(b, off, len).also { if (it > 0) count += it }
    }
}
