/*
 * Downloads whichever Epic Games Launcher components are out of date into a downloads folder, then
 * runs a guest command as root to unpack them and records the install. run decides which
 * components need fetching, removes stray files, checks free space, and calls fetch for each part
 * in turn. fetch retries transfer with backoff, then runs verify before renaming the `.part` file
 * into place. The connection field and the cancelled flag are shared with cancel, which runs on
 * another thread, so every step checks for a cancel and run returns null instead of failing. Each
 * Part keeps its mutable size, mirror index and mismatch digest across retries.
 */
package com.taldevik.launcher.stores.epic

import android.content.Context
import com.taldevik.launcher.R
import com.taldevik.launcher.runtime.GuestCommand
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.stores.StoreInstallRoot
import com.taldevik.launcher.stores.StoreInstalls
import com.taldevik.launcher.stores.download.DownloadQueue
import com.taldevik.launcher.stores.download.DownloadStage
import com.taldevik.launcher.stores.formatBytes
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

// Installs the Epic Games Launcher: it downloads the launcher .deb and the
// Steam Linux Runtime it runs in, and the in-guest taldevik-epic unpacks them
// into the client root.
//
// Downloads resume with an ETag pin, and are checked by size and checksum
// before they are kept.
class EpicClientInstaller(private val app: Context) : DownloadQueue.DownloadJob {

    /**
     * Set by transfer while a request is open and cleared in its finally block; volatile so
     * cancel, called from another thread, sees the current request and can disconnect it.
     */
    @Volatile
    private var connection: HttpURLConnection? = null
    /**
     * Nothing here ever clears the flag, so a cancelled installer stays cancelled.
     */
    private val cancelled = AtomicBoolean(false)

    /** Returns the client's state folder, or null when cancelled. */
    override fun run(handle: DownloadQueue.JobHandle): String? {
        handle.stage(DownloadStage.MANIFEST, app.getString(R.string.epic_client_checking))

        // Fails before any network use because the unpack step runs inside the Linux runtime.
        if (!LinuxRuntime.isInstalled(app)) {
            throw IllegalStateException(app.getString(R.string.epic_client_no_runtime))
        }
        val launcher = EpicClientSources.launcher()
            ?: throw IllegalStateException(app.getString(R.string.epic_client_unreachable))
        val runtime = EpicClientSources.runtime()
            ?: throw IllegalStateException(app.getString(R.string.epic_client_unreachable))
        // The source lookups above may be slow, so a cancel made during them is honoured here.
        if (cancelled.get()) return null

        val root = EpicClient.stateDir(app)
        val installed = EpicClient.read(app)
        // A component is fetched again when its recorded version differs from the advertised one
        // or its version folder lacks the ready marker. For example, recorded 1.2 against
        // advertised 1.3 sets wantLauncher even when app/1.2 is complete.
        val wantLauncher = installed.version != launcher.version ||
                !File(root, "app/${launcher.version}/.taldevik-ready").isFile
        val wantRuntime = installed.runtimeVersion != runtime.version ||
                !File(root, "runtime/${runtime.version}/.taldevik-ready").isFile

        val dir = EpicClient.downloadsDir(app)
        StoreInstalls.awaitDiscard(dir)       // don't race a discard still deleting
        dir.mkdirs()

        // Looked up even when the runtime is current; only glesPart uses it, and only when
        // wantRuntime.
        val libgles = EpicClientSources.gles()

        // The launcher has no checksum, so verify checks it by size, as a Debian package and by
        // ETag, all selected by launcher = true.
        val launcherPart = if (wantLauncher)
            Part(listOf(launcher.url), File(dir, "${launcher.version}-EpicGamesLauncher-x86_64.deb"),
                null, launcher = true)
        else null

        // Extra desktop packages installed alongside the launcher.
        val desktopLibs = if (wantLauncher) EpicClientSources.DESKTOP.map {
            // Desktop packages may carry a known size, which lets the HEAD lookup below skip them.
            Part(it.urls, File(dir, it.file), it.sha256, size = it.size)
        } else emptyList()

        val runtimePart = if (wantRuntime)
            Part(listOf(runtime.url), File(dir, "steamrt4-${runtime.version}.tar.gz"), runtime.sha256)
        else null
        val glesPart = if (wantRuntime)
            Part(listOf(libgles.url), File(dir, "libgles2_1.7.0-1+b2_amd64.deb"), libgles.sha256)
        else null

        // Parts are fetched in this order, and progress adds up across them in the same order.
        val parts = buildList {
            launcherPart?.let { add(it) }
            addAll(desktopLibs)
            runtimePart?.let { add(it) }
            glesPart?.let { add(it) }
        }

        // Keep only what this install still needs; a stale partial for a bumped
        // component would otherwise resume against the wrong archive.
        val keep = parts.flatMap { listOf(it.file.name, it.file.name + PARTIAL, it.file.name + TAG) }.toSet()
        // This also removes `.part` and `.etag` files of components no longer wanted; listFiles
        // gives null for a missing folder, which makes this a no-op.
        dir.listFiles()?.forEach { if (it.name !in keep) it.deleteRecursively() }

        if (parts.isNotEmpty()) {
            // A size that can't be learned stays -1: it counts as zero in needed and turns off the
            // size checks in transfer and verify.
            parts.forEach { if (it.size <= 0) it.size = length(it.url) }
            val needed = parts.sumOf { it.size.coerceAtLeast(0) }
            // A finished file counts in full, otherwise its partial counts, and a missing file has
            // length 0. Example: needed 100 MB with 40 MB already on disk gives remaining 60 MB,
            // plus the unpack room of each wanted component.
            val have = parts.sumOf { if (it.file.isFile) it.file.length() else File(it.file.path + PARTIAL).length() }
            val remaining = (needed - have).coerceAtLeast(0) +
                (if (wantLauncher) APP_ROOM else 0) + (if (wantRuntime) RUNTIME_ROOM else 0)
            val available = StoreInstallRoot.availableBytes(root)
            if (StoreInstallRoot.insufficientSpace(remaining, available)) {
                throw IllegalStateException(
                    app.getString(R.string.stores_storage_insufficient, remaining.formatBytes(), available.formatBytes()))
            }
            var done = 0L
            parts.forEach { part ->
                fetch(part, handle, done, needed)
                if (cancelled.get()) return null
                // Taking the larger of expected and actual size keeps the progress base correct
                // for the next part even when this part's size was unknown.
                done += maxOf(part.size, part.file.length())
            }
        }
        if (cancelled.get()) return null

        handle.stage(DownloadStage.INSTALL, app.getString(R.string.epic_client_unpacking))
        val args = mutableListOf(
            "/usr/local/bin/taldevik-epic", "install",
            "--app-version", launcher.version,
            "--runtime-version", runtime.version
        )
        if (launcherPart != null) {
            args += listOf("--app", guestPath(launcherPart.file))
        }
        desktopLibs.forEach { args += listOf("--desktop", guestPath(it.file)) }
        // Both parts are non-null only when wantRuntime, so the runtime and gles arguments are
        // always passed as a pair.
        if (runtimePart != null && glesPart != null) {
            args += listOf("--runtime", guestPath(runtimePart.file), "--gles", guestPath(glesPart.file))
        }

        var result: JSONObject? = null
        // Only the last output line that starts with "{" and parses as JSON is kept; lines that
        // fail to parse are ignored.
        val status = GuestCommand.run(app, args, asRoot = true, tag = "epic-client", onOutput = { line ->
            if (line.startsWith("{")) runCatching { JSONObject(line) }.getOrNull()?.let { result = it }
        })
        val done = result
        // Success needs exit status 0 and a final JSON line with installed true; otherwise the
        // reason shown is the JSON reason or, failing that, "exit N".
        if (status != 0 || done == null || !done.optBoolean("installed")) {
            val reason = done?.optString("reason")?.takeIf { it.isNotEmpty() } ?: "exit $status"
            throw IllegalStateException(app.getString(R.string.epic_client_unpack_failed, reason))
        }
        // Archives are deleted only after a successful unpack, so a failed unpack leaves them for
        // the next run to reuse.
        parts.forEach { it.file.delete() }     // the archives are unpacked, drop them
        handle.log("Epic Games Launcher ${launcher.version} installed (runtime ${runtime.version})")
        EpicClient.installed(app)
        return root.absolutePath
    }

    /** The guest path of a downloaded file; fails the install when it has none. */
    private fun guestPath(file: File): String =
        EpicClient.guestPath(app, file) ?: throw IllegalStateException(
            app.getString(R.string.epic_client_unpack_failed, file.name))

    override fun cancel(deleteFiles: Boolean) {
        // The flag is set before disconnecting, so the exception the disconnect causes is seen as
        // a cancel rather than retried.
        cancelled.set(true)
        runCatching { connection?.disconnect() }
        // Deletion is deferred through StoreInstalls; a later run waits for it with awaitDiscard
        // before reusing the folder.
        if (deleteFiles) StoreInstalls.deleteLater(EpicClient.downloadsDir(app))
    }

    /** The size of [url], or -1 when it can't be learned. */
    private fun length(url: String): Long {
        var conn: HttpURLConnection? = null
        return try {
            conn = URL(url).openConnection() as HttpURLConnection
            // HEAD with identity encoding, so Content-Length is the byte count that will land on
            // disk; only a 200 answer is trusted, and any exception gives -1.
            conn.requestMethod = "HEAD"
            conn.connectTimeout = 20_000
            conn.readTimeout = 20_000
            conn.setRequestProperty("User-Agent", "TaldeVik")
            conn.setRequestProperty("Accept-Encoding", "identity")
            if (conn.responseCode == HttpURLConnection.HTTP_OK) conn.contentLengthLong else -1
        } catch (_: Exception) {
            -1
        } finally {
            runCatching { conn?.disconnect() }
        }
    }

    private fun fetch(part: Part, handle: DownloadQueue.JobHandle, prior: Long, total: Long) {
        // A finished file from an earlier run is reused without checks when its length matches or
        // no size is known.
        if (part.file.isFile && (part.size <= 0 || part.file.length() == part.size)) {
            handle.progress(prior + part.file.length(), total)
            return
        }
        // A finished file of the wrong length is dropped, but the partial and its tag are kept for
        // resuming.
        part.file.delete()
        val tmp = File(part.file.path + PARTIAL)
        val tag = File(part.file.path + TAG)

        var attempt = 0
        while (!cancelled.get()) {
            try {
                transfer(part, tmp, tag, handle, prior, total)
                if (cancelled.get()) return
                // The expected ETag: `tag` still holds the one the last fresh
                // response reported (a resume keeps it; a restart deletes it).
                verify(part, tmp, runCatching { tag.readText().trim() }.getOrDefault(""))
                // The partial is renamed only after verify passes, so a file without the suffix is
                // always a verified download.
                if (!tmp.renameTo(part.file)) throw IOException("could not keep ${part.file.name}")
                tag.delete()
                return
            } catch (e: IOException) {
                // Only IOExceptions are retried; other exceptions propagate to run at once.
                if (cancelled.get()) return
                handle.log("Epic Games Launcher: ${part.file.name} attempt ${attempt + 1}: ${e.message ?: e.javaClass.simpleName}")
                if (++attempt >= ATTEMPTS) {
                    throw IllegalStateException(
                        app.getString(R.string.epic_client_download_failed, e.message ?: e.javaClass.simpleName))
                }
                // Exponential backoff, checking for cancellation while it sleeps.
                val wakeAt = System.currentTimeMillis() + minOf(2_000L shl (attempt - 1), 30_000L)
                // Delays after attempts 1 to 5 are 2, 4, 8, 16 and 30 s (32 s capped). The sixth
                // failure throws before any sleep.
                while (System.currentTimeMillis() < wakeAt) {
                    if (cancelled.get()) return
                    Thread.sleep(100)
                }
            }
        }
    }

    private fun transfer(part: Part, tmp: File, tag: File, handle: DownloadQueue.JobHandle,
                         prior: Long, total: Long) {
        var offset = if (tmp.isFile) tmp.length() else 0L
        // A partial longer than the known size can't be valid, so both files are dropped and the
        // retry starts fresh.
        if (part.size > 0 && offset > part.size) {
            tmp.delete()
            tag.delete()
            throw IOException("partial file larger than the download")
        }
        // Returns without contacting the server; fetch then verifies the complete partial.
        if (part.size > 0 && offset == part.size) return      // already complete

        val saved = runCatching { tag.readText().trim() }.getOrDefault("")
        val url = URL(part.url)
        val conn = url.openConnection() as HttpURLConnection
        conn.connectTimeout = 20_000
        conn.readTimeout = 30_000
        conn.setRequestProperty("User-Agent", "TaldeVik")
        conn.setRequestProperty("Accept-Encoding", "identity")
        if (offset > 0) {
            conn.setRequestProperty("Range", "bytes=$offset-")
            // With If-Range the server sends 206 only if the representation still matches the
            // saved ETag, otherwise a full 200.
            if (saved.isNotEmpty()) conn.setRequestProperty("If-Range", saved)   // restart if it changed
        }
        connection = conn
        try {
            var resumed = true
            when (val status = conn.responseCode) {
                // A full body replaces the partial, because the output stream below opens without
                // append when resumed is false.
                HttpURLConnection.HTTP_OK -> { resumed = false; offset = 0 }
                HttpURLConnection.HTTP_PARTIAL -> {
                    // The server must resume exactly where the file ends, or the
                    // bytes we have can't be what it sends next.
                    val from = Regex("""bytes (\d+)-""").find(conn.getHeaderField("Content-Range") ?: "")
                        ?.groupValues?.get(1)?.toLongOrNull()
                    // Example: a 5,000-byte partial needs a header such as "bytes 5000-…"; a
                    // missing header gives null and fails.
                    if (from != offset) throw IOException("the server resumed at the wrong place")
                }
                404, 410 -> {
                    // Fall back to the next mirror, if there is one.
                    if (part.mirror + 1 < part.urls.size) {
                        part.mirror++
                        tag.delete()
                    }
                    throw IOException("HTTP $status")
                }
                416 -> {
                    // The server can't serve the requested range. Start over.
                    tmp.delete()
                    tag.delete()
                    throw IOException("HTTP 416")
                }
                else -> throw IOException("HTTP $status")
            }
            // Pin the transfer to this representation. A fresh download without
            // an ETag forgets the old one.
            val etag = conn.getHeaderField("ETag")?.takeIf { it.isNotBlank() }
            if (etag != null) tag.writeText(etag) else if (!resumed) tag.delete()
            val length = conn.contentLengthLong
            if (length > 0) {
                // A 206 body is only the remainder. For example, offset 5,000 plus length 15,000
                // gives a full size of 20,000, which must equal any known size.
                val full = if (resumed) offset + length else length
                if (part.size > 0 && full != part.size) throw IOException("the download changed size")
                part.size = full
            }
            var done = if (resumed) offset else 0L

            conn.inputStream.use { input ->
                FileOutputStream(tmp, resumed).use { output ->
                    val buffer = ByteArray(256 * 1024)
                    // A cancel ends the loop early; the data written so far is still synced and
                    // kept for a resume.
                    while (!cancelled.get()) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        done += n
                        handle.progress(prior + done, total)
                    }
                    // Flushes the bytes to storage so the partial's length can be trusted on the
                    // next resume.
                    output.fd.sync()
                }
            }
            // Skipped when the size is unknown, since there is nothing to compare against.
            if (!cancelled.get() && part.size > 0 && done != part.size) {
                throw IOException("the download ended early")
            }
        } finally {
            connection = null
            runCatching { conn.disconnect() }
        }
    }

    private fun verify(part: Part, file: File, etag: String) {
        if (part.size > 0 && file.length() != part.size) {
            // The same delete and throw apply to each failed check below, so the retry downloads
            // from zero.
            file.delete()            // the partial is corrupt, not resumable
            throw IOException("wrong size")
        }
        part.sha256?.let {
            if (EpicClientSources.sha256(file) != it) {
                file.delete()
                throw IOException("checksum mismatch")
            }
        }
        if (part.launcher) {
            if (!EpicClientSources.isDeb(file)) {
                file.delete()
                throw IOException("not a Debian package")
            }
            // An ETag mismatch is retried once; it is accepted when this exact
            // file has already produced the same mismatch before.
            if (EpicClientSources.etagMatches(file, etag) == false) {
                val digest = EpicClientSources.sha256(file)
                // The digest is stored on the Part, which outlives fetch's retries, so a second
                // download with identical bytes is accepted.
                if (part.mismatch != digest) {
                    part.mismatch = digest
                    file.delete()
                    throw IOException("checksum mismatch")
                }
            }
        }
    }

    private class Part(
        val urls: List<String>,
        val file: File,
        val sha256: String?,
        val launcher: Boolean = false,
        var size: Long = -1L,
    ) {
        /**
         * Index into urls; transfer advances it on 404 or 410, and url always follows it.
         */
        var mirror = 0
        val url: String get() = urls[mirror]

        /**
         * Digest of the last launcher file that failed the ETag check, or null.
         */
        var mismatch: String? = null
    }

    private companion object {
        const val PARTIAL = ".part"
        const val TAG = ".etag"
        /**
         * Number of transfer attempts per part before the install fails.
         */
        const val ATTEMPTS = 6
        // What unpacking writes on top of the downloads, counted only for the
        // components being installed.
        const val APP_ROOM = 734_003_200L
        const val RUNTIME_ROOM = 587_202_560L
    }
}
