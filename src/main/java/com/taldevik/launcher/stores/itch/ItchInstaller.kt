/*
 * Runs one itch.io install or update job. It checks sign-in and ownership, picks an upload, and
 * then either applies a build patch or downloads the whole archive with resume, unpacks it and
 * finds the executable. A fresh install writes straight into folder. When the existing sidecar
 * shows an installed or updating game, files go to the .taldevik-update staging folder and are
 * merged only under the commit lock, after the folder is marked as updating. The cancelled flag is
 * polled by every copy loop and passed to the patcher and guest command. cancel sets it, and the
 * commit lock keeps cancel's cleanup from overlapping a merge.
 */
package com.taldevik.launcher.stores.itch

import android.content.Context
import com.taldevik.launcher.R
import com.taldevik.launcher.runtime.GuestCommand
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreExe
import com.taldevik.launcher.stores.StoreGameSidecar
import com.taldevik.launcher.stores.StoreInstallRoot
import com.taldevik.launcher.stores.StoreInstalls
import com.taldevik.launcher.stores.download.DownloadQueue
import com.taldevik.launcher.stores.download.DownloadStage
import org.apache.commons.compress.MemoryLimitException
import org.apache.commons.compress.archivers.sevenz.SevenZFile
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.archivers.zip.ZipFile
import org.apache.commons.compress.compressors.CompressorInputStream
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Download job for one itch.io item into folder. A fresh install unpacks straight into folder. An
 * update stages files in .taldevik-update and merges them in only at the end.
 */
class ItchInstaller(
    private val app: Context,
    private val item: CatalogItem,
    private val folder: File,
) : DownloadQueue.DownloadJob {

    /**
     * Set by cancel and never cleared here; each copy loop checks it between buffers, so a cancel
     * stops work at the next read rather than at once.
     */
    private val cancelled = AtomicBoolean(false)
    /**
     * Sidecar read at the start of run; patch takes the old build and upload ids from its extra
     * map, and complete carries its args and env over.
     */
    private var previous: StoreGameSidecar? = null
    /**
     * True when the existing sidecar is installed or left in state "updating"; it picks staging
     * over direct unpacking and makes dropCaches spare the installed copy.
     */
    private var updating = false
    /**
     * Destination for every unpack helper and the root that target resolves entries against;
     * install sets it before any unpacking.
     */
    private var work = folder
    /**
     * Lock shared by dropCaches and the merge step in install, so staging is never deleted while
     * it is being merged into folder.
     */
    private val commit = Any()

    /**
     * Returns the folder path on success and null when cancelled; failures throw with a localized
     * message.
     */
    override fun run(handle: DownloadQueue.JobHandle): String? {
        val key = ItchAuth.key(app)
        // error throws IllegalStateException, so each check here ends the job before anything is
        // written.
        if (key.isBlank()) error(app.getString(R.string.stores_sync_sign_in))
        val dk = (item.extra["downloadKeyId"] as? String).orEmpty()
        // A blank download key is accepted only for free items.
        if (dk.isBlank() && !item.isFree) error(app.getString(R.string.stores_itch_not_owned))
        val gameId = ItchGame.resolveId(item)
            ?: error(app.getString(R.string.stores_itch_no_game))
        val existing = StoreGameSidecar.read(folder)
        previous = existing
        // A state of "updating" left by an interrupted merge still counts as an update, so the
        // next run stages again instead of discarding the folder.
        updating = existing?.let { it.isInstalled || it.state == "updating" } == true
        // Resuming means an interrupted fresh install of the same item: patching is skipped and
        // install clears the half-extracted files first.
        val resuming = existing != null && existing.state == "installing"
            && existing.id == item.id
        StoreInstalls.begin(folder, Store.ITCH, item.id, item.title, item.imageUrl, item.imageUrl)

        handle.stage(DownloadStage.MANIFEST)
        val uploads = ItchApi.uploads(key, gameId, dk)
        val preferredUpload = item.extra["uploadId"] as? String
        // A stored uploadId selects that exact upload; otherwise ItchUploads.windows chooses one
        // from the list.
        val upload = (if (preferredUpload.isNullOrBlank()) ItchUploads.windows(uploads)
                      else ItchUploads.byId(uploads, preferredUpload))
            ?: error(app.getString(R.string.stores_itch_no_upload))
        val uploadId = upload.optString("id")
        val filename = ItchUploads.filename(upload)
        val size = ItchUploads.size(upload)
        val scratch = StoreInstallRoot.scratchDir(app, Store.ITCH, item.id)
        scratch.mkdirs()
        // The archive lives in the per-item scratch folder, named after the upload's file or
        // "download.bin" when that name is blank.
        val archive = File(scratch, filename.ifBlank { "download.bin" })
        val build = ItchBuilds.buildId(upload)
        // Falls back from updated_at to updatedAt. The value also goes into the resume marker, so
        // a changed upload timestamp restarts the download.
        val version = upload.optString("updated_at", upload.optString("updatedAt"))

        var patched = false
        var exe: String? = null
        try {
            // Only an update of an installed copy that is not resuming tries a patch.
            if (updating && !resuming) {
                val prior = previous
                if (prior != null && prior.isInstalled) {
                    patched = patch(key, dk, uploadId, build, size, scratch, handle)
                }
            }
            // After a successful patch, a cancel drops the staged tree. Without a patch, nothing
            // is removed here, so the scratch archive stays available for a later resume.
            if (cancelled.get()) return null.also { if (patched) dropCaches(scratch) }
            if (patched) {
                // With patched set, install skips unpacking and only picks the exe inside staging
                // before merging.
                exe = install(archive, filename, handle, resuming, patched = true)
                if (exe == null) {
                    if (cancelled.get()) return null
                    handle.log("itch.io: the patched copy of ${item.title} has no exe, doing a full update")
                    // install has already deleted staging when it found no exe, so the full update
                    // below starts from an empty staging folder.
                    patched = false
                }
            }
            if (!patched) {
                handle.stage(DownloadStage.DOWNLOAD)
                download(key, dk, uploadId, version, archive, size, handle)
                if (cancelled.get()) return null
                handle.stage(DownloadStage.INSTALL)
                exe = install(archive, filename, handle, resuming, patched = false)
            }
        } catch (e: Throwable) {
            // A real failure drops scratch, plus staging or the partial install. A cancel leaves
            // the files for cancel(deleteFiles) to handle.
            if (!cancelled.get()) dropCaches(scratch)
            throw e
        }
        // A null exe after a non-cancelled run means no executable was found anywhere, which ends
        // the job with an error after cleanup.
        val finalExe = exe ?: if (cancelled.get()) return null else {
            dropCaches(scratch)
            error(app.getString(R.string.stores_itch_no_exe))
        }

        // The archive and scratch are removed only once an exe was found and, for updates, merged.
        archive.delete()
        StoreInstalls.deleteTree(scratch)
        val prior = previous
        // uploadId and buildId are stored so the next update can check them in patch and try a
        // build-to-build patch.
        StoreInstalls.complete(app, folder, StoreGameSidecar(
            store = Store.ITCH,
            id = item.id,
            title = item.title,
            exe = finalExe,
            args = prior?.args.orEmpty(),
            env = prior?.env.orEmpty(),
            installVersion = version,
            installedAt = System.currentTimeMillis(),
            cover = item.imageUrl,
            hero = item.imageUrl,
            extra = mapOf("gameId" to gameId, "downloadKeyId" to dk, "uploadId" to uploadId, "buildId" to build),
        )) { done, total -> handle.stageProgress(done.toLong(), total.toLong()) }
        ItchUpdates.applied(app, item.key)
        return folder.path
    }

    /**
     * Cancels the job and, when deleteFiles is set, also drops its caches. A fresh install
     * discards the folder; an update removes only scratch and staging, waiting for any merge in
     * progress to finish.
     */
    override fun cancel(deleteFiles: Boolean) {
        cancelled.set(true)
        if (deleteFiles) dropCaches(StoreInstallRoot.scratchDir(app, Store.ITCH, item.id))
    }

    // An update keeps the installed copy and only drops its scratch and staging folders.
    private fun dropCaches(scratch: File) {
        // For a fresh install the folder itself is partial, so discard gets it along with the
        // scratch list.
        if (!updating) {
            StoreInstalls.discard(app, folder, listOf(scratch))
            return
        }
        synchronized(commit) {
            StoreInstalls.deleteTree(scratch)
            ItchStaging.delete(File(folder, ".taldevik-update"))
        }
    }

    /** Resumes from whatever is in the archive file, as long as it is part of this upload. */
    private fun download(
        key: String,
        dk: String,
        uploadId: String,
        version: String,
        target: File,
        expected: Long,
        handle: DownloadQueue.JobHandle,
    ) {
        // The marker records the upload, version and size the partial archive belongs to;
        // anything else starts clean.
        val marker = File(target.path + ".from")
        // For example, upload 42, version v2 and size 1000 give "42 v2 1000"; any other marker
        // text means the partial file is from something else.
        val belongsHere = "$uploadId $version $expected"
        // An existing archive is kept only when its marker matches; otherwise both are reset.
        if (target.isFile) {
            val owner = runCatching { marker.readText() }.getOrNull()
            if (owner != belongsHere) {
                target.delete()
                marker.writeText(belongsHere)
            }
        } else {
            target.delete()
            marker.writeText(belongsHere)
        }
        var total = expected
        // A file already at the expected size skips the request; with an unknown size (0) the
        // request is always made.
        if (total > 0 && target.length() == total) {
            handle.progress(total, total)
            return
        }
        // Two passes allow exactly one retry after a 416; a second 416 falls through to the status
        // check and fails.
        repeat(2) { attempt ->
            val have = target.length()
            // The URL is fetched fresh on each attempt.
            val conn = URL(ItchApi.downloadUrl(uploadId, dk)).openConnection() as HttpURLConnection
            try {
                conn.connectTimeout = 30_000
                conn.readTimeout = 60_000
                conn.instanceFollowRedirects = true
                conn.setRequestProperty(
                    "User-Agent",
                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Safari/537.36",
                )
                conn.setRequestProperty("Authorization", "Bearer $key")
                conn.setRequestProperty("Accept", "*/*")
                // The range starts at the file's current length, so after the 416 path deletes the
                // file no Range header is sent.
                if (have > 0) conn.setRequestProperty("Range", "bytes=$have-")
                val code = conn.responseCode
                if (code == 416 && attempt == 0) {
                    // The server refused the range: drop the partial file and ask again from the start.
                    target.delete()
                    return@repeat
                }
                if (code !in 200..299) error(app.getString(R.string.stores_itch_download_failed, code))
                // Only a 206 resumes; a 200 means the full body is coming, so the file is opened
                // without append and counting starts at 0.
                val resumed = code == HttpURLConnection.HTTP_PARTIAL && have > 0
                if (have > 0) handle.log(
                    if (resumed) "itch.io: resuming at $have bytes"
                    else "itch.io: server ignored the resume, starting over",
                )
                var read = if (resumed) have else 0L
                val length = conn.contentLengthLong
                // For example, having 400 bytes, a 206 with length 600 gives a total of 1000. A
                // 200 with length 1000 gives 1000. An unknown length keeps the expected size.
                if (length > 0) total = if (resumed) read + length else length
                handle.progress(read, total)
                val buf = ByteArray(128 * 1024)
                var complete = false
                conn.inputStream.use { input ->
                    FileOutputStream(target, resumed).use { output ->
                        while (!cancelled.get()) {
                            val n = input.read(buf)
                            if (n < 0) {
                                complete = true
                                break
                            }
                            output.write(buf, 0, n)
                            read += n
                            handle.progress(read, total)
                        }
                    }
                }
                // The stream ended before the known total was reached, which is reported as a
                // failure carrying the HTTP code.
                if (complete && total > 0 && read < total) {
                    error(app.getString(R.string.stores_itch_download_failed, code))
                }
                return
            } finally {
                // Runs on every path, including the 416 retry and the thrown errors.
                runCatching { conn.disconnect() }
            }
        }
    }

    /** Deletes everything in the folder except the sidecar file, so a resume re-extracts from scratch. */
    private fun clearPartialInstall() {
        // Works on folder, not work, and keeps only the sidecar file.
        folder.listFiles()?.forEach { child ->
            if (child.name == ".taldevik-store.json") return@forEach
            if (child.isDirectory) StoreInstalls.deleteTree(child) else child.delete()
        }
    }

    private fun patch(
        key: String,
        dk: String,
        uploadId: String,
        newBuild: String,
        size: Long,
        scratch: File,
        handle: DownloadQueue.JobHandle,
    ): Boolean {
        // Returns true only when ItchPatch reports Applied; every other result leaves staging
        // empty so the caller falls back to a full download.
        val stamp = previous?.extra ?: emptyMap()
        val oldBuild = stamp["buildId"].orEmpty()
        // A patch needs the same upload and two different, non-blank build ids.
        if (stamp["uploadId"] != uploadId) return false
        if (oldBuild.isBlank() || newBuild.isBlank() || oldBuild == newBuild) return false
        val staging = File(folder, ".taldevik-update")
        // Old staging is cleared so the patch writes into an empty tree.
        ItchStaging.delete(staging)
        scratch.mkdirs()
        // Exceptions become Failed so they fall back to a full update; outcomes other than Applied
        // and Failed fall back without a log line.
        val outcome = try {
            ItchPatch.run(app, key, dk, oldBuild, newBuild, size, folder, staging, scratch, handle, cancelled)
        } catch (e: Exception) {
            ItchPatch.Outcome.Failed("${e.javaClass.simpleName} ${e.message}")
        }
        if (outcome == ItchPatch.Outcome.Applied) {
            handle.log("itch.io: patched ${item.title} from build $oldBuild to $newBuild")
            return true
        }
        if (outcome is ItchPatch.Outcome.Failed) handle.log("itch.io: no patch for ${item.title}, doing a full update (${outcome.reason})")
        ItchStaging.delete(staging)
        return false
    }

    private fun install(
        archive: File, filename: String, handle: DownloadQueue.JobHandle,
        resuming: Boolean, patched: Boolean,
    ): String? {
        // Set here so unpack and target write into staging during updates and into folder
        // otherwise.
        work = if (updating) File(folder, ".taldevik-update") else folder
        // A full update starts staging empty; a patched tree must be kept, since it holds the
        // patch result.
        if (updating && !patched) ItchStaging.delete(work)
        work.mkdirs()
        if (resuming) clearPartialInstall()
        var exe = ""
        try {
            // A patched tree is already in place, so there is nothing to unpack.
            if (!patched) unpack(archive, filename, handle)
            // For example, "Game.zip" gives the hint "Game", and a name with no stem gives null.
            val hint = filename.substringBeforeLast('.').ifBlank { null }
            exe = StoreExe.pick(work, hint, item.title)
            var depth = 0
            // Nested archives are opened at most two levels deep, each inner archive being deleted
            // after it is unpacked.
            while (exe.isBlank() && depth < 2 && !cancelled.get()) {
                val inner = ItchArchives.inner(work) ?: break
                handle.log("itch.io: no exe yet, unpacking ${inner.name}")
                unpack(inner, inner.name, handle)
                if (cancelled.get()) break
                inner.delete()
                // For example, "Game.exe.zip" gives the hint "Game.exe"; "data.zip" gives null.
                val innerHint = inner.name.substringBeforeLast('.').takeIf { it.endsWith(".exe", true) }
                exe = StoreExe.pick(work, innerHint, item.title)
                depth++
            }
        } catch (e: Throwable) {
            if (updating) ItchStaging.delete(work)
            throw e
        }
        if (exe.isBlank()) {
            handle.log("itch.io: no exe found in ${folder.name}")
            if (updating) ItchStaging.delete(work)
            return null
        }
        // A cancelled fresh install leaves its files in folder.
        if (!updating && cancelled.get()) return null
        // Holding commit here means dropCaches either runs before the merge starts or after it
        // finishes.
        if (updating) synchronized(commit) {
            // Cancelled between the download returning and this lock: nothing lands.
            if (cancelled.get()) {
                ItchStaging.delete(work)
                return null
            }
            // The folder is marked as updating before the staged files are merged into it.
            try {
                // If the merge is interrupted, the folder stays in state "updating", which the
                // next run treats as an update.
                StoreInstalls.markUpdating(folder)
            } catch (e: Throwable) {
                ItchStaging.delete(work)
                throw e
            }
            ItchStaging.merge(work, folder)
            ItchStaging.delete(work)
        }
        return exe
    }

    private fun unpack(archive: File, filename: String, handle: DownloadQueue.JobHandle) {
        // The format comes from ItchArchives.kind and selects the extractor; unknown kinds are
        // copied as they are.
        when (val kind = ItchArchives.kind(archive, filename)) {
            "zip" -> unzip(archive, handle)
            "rar" -> unrar(archive, handle, kind)
            "7z" -> try {
                sevenZip(archive, handle)
            } catch (e: MemoryLimitException) {
                handle.log("itch.io: ${archive.name} needs more memory than the app has, unpacking it in the runtime")
                unrar(archive, handle, kind)
            }
            "tar" -> untar(archive, null, handle)
            "gz", "xz", "bz2" ->
                if (untar(archive, kind, handle) == null) single(archive, kind, handle)
            "exe" -> copy(archive, File(work, filename.ifBlank { "game.exe" }))
            else -> copy(archive, File(work, filename.ifBlank { "game" }))
        }
    }

    /** Refuses entries that climb out of the target folder through `../`. */
    private fun target(name: String): File? {
        // Backslashes become slashes first. For example, with work at /a/b, the entry "..\c"
        // becomes "../c", resolves to /a/c and is refused.
        val out = File(work, name.replace('\\', '/'))
        val root = work.canonicalPath
        val resolved = out.canonicalPath
        // The root itself is allowed, as are paths under it; the separator suffix stops /a/bc from
        // matching /a/b.
        return out.takeIf { resolved == root || resolved.startsWith(root + File.separator) }
    }

    private fun unzip(archive: File, handle: DownloadQueue.JobHandle) {
        // Progress compares decompressed bytes written with the archive's size on disk.
        val size = archive.length()
        val buf = ByteArray(64 * 1024)
        ZipFile.builder().setFile(archive).get().use { zip ->
            var done = 0L
            for (entry in zip.entries) {
                // Returning on cancel leaves whatever entries were already written.
                if (cancelled.get()) return
                val out = target(entry.name)
                if (out == null) {
                    handle.log("itch.io: skipped an entry outside the game folder")
                    continue
                }
                if (entry.isDirectory) { out.mkdirs(); continue }
                out.parentFile?.mkdirs()
                zip.getInputStream(entry).use { input ->
                    FileOutputStream(out).use { output ->
                        while (!cancelled.get()) {
                            val read = input.read(buf)
                            if (read < 0) break
                            output.write(buf, 0, read)
                            done += read
                            handle.stageProgress(done, size)
                        }
                    }
                }
            }
        }
    }

    private fun sevenZip(archive: File, handle: DownloadQueue.JobHandle) {
        val size = archive.length()
        val buf = ByteArray(64 * 1024)
        // 7-Zip may use up to a quarter of the heap, given in KiB.
        val limit = (Runtime.getRuntime().maxMemory() / 4 / 1024).coerceIn(32 * 1024L, Int.MAX_VALUE.toLong()).toInt()
        Files.newByteChannel(archive.toPath()).use { channel ->
            SevenZFile.builder().setSeekableByteChannel(channel).setMaxMemoryLimitKb(limit).get().use { sz ->
                var done = 0L
                while (true) {
                    if (cancelled.get()) return
                    val entry = sz.nextEntry ?: break
                    val out = target(entry.name)
                    if (out == null) {
                        handle.log("itch.io: skipped an entry outside the game folder")
                        continue
                    }
                    if (entry.isDirectory) { out.mkdirs(); continue }
                    out.parentFile?.mkdirs()
                    FileOutputStream(out).use { output ->
                        while (!cancelled.get()) {
                            // sz.read returns bytes of the entry last given by nextEntry.
                            val read = sz.read(buf, 0, buf.size)
                            if (read < 0) break
                            output.write(buf, 0, read)
                            done += read
                            handle.stageProgress(done, size)
                        }
                    }
                }
            }
        }
    }

    /**
     * Null when cancelled or nothing was unpacked, so a compressed file can be unpacked as a
     * single file. Read errors are only thrown for plain tars.
     */
    private fun untar(archive: File, codec: String?, handle: DownloadQueue.JobHandle): Unit? {
        val size = archive.length()
        val buf = ByteArray(64 * 1024)
        // Counts every header read, including refused entries, so it shows the data really was a
        // tar.
        var count = 0
        // Errors are caught here so the result can be judged against the codec and count below; a
        // cancel returns null from untar directly, with the streams closed by use.
        val outcome = runCatching {
            FileInputStream(archive).use { raw ->
                val input = when (codec) {
                    "gz" -> GzipCompressorInputStream(BufferedInputStream(raw))
                    "xz" -> XZCompressorInputStream(BufferedInputStream(raw))
                    "bz2" -> BZip2CompressorInputStream(BufferedInputStream(raw))
                    else -> BufferedInputStream(raw)
                }
                input.use { stream ->
                    TarArchiveInputStream(stream).use { tar ->
                        var done = 0L
                        while (true) {
                            if (cancelled.get()) return null
                            val entry = tar.nextEntry ?: break
                            count++
                            val out = target(entry.name)
                            if (out == null) {
                                handle.log("itch.io: skipped an entry outside the game folder")
                                continue
                            }
                            if (entry.isDirectory) { out.mkdirs(); continue }
                            out.parentFile?.mkdirs()
                            FileOutputStream(out).use { output ->
                                while (!cancelled.get()) {
                                    val read = tar.read(buf, 0, buf.size)
                                    if (read < 0) break
                                    output.write(buf, 0, read)
                                    done += read
                                    handle.stageProgress(done, size)
                                }
                            }
                        }
                    }
                }
            }
        }
        // Only a successful read of at least one entry counts as unpacked.
        if (outcome.isSuccess && count > 0) return Unit
        // A plain tar always rethrows, as does a compressed file that already yielded tar entries;
        // a compressed non-tar falls through to null and is then decompressed as a single file.
        if (outcome.isFailure && (codec == null || count > 0)) throw outcome.exceptionOrNull() ?: IllegalStateException("tar")
        return null
    }

    private fun single(archive: File, codec: String?, handle: DownloadQueue.JobHandle) {
        // For example, "game.x86_64.gz" is written as "game.x86_64", inside work.
        val out = target(archive.name.substringBeforeLast('.').ifBlank { "game" })
            ?: error("archive")
        out.parentFile?.mkdirs()
        val size = archive.length()
        val buf = ByteArray(64 * 1024)
        FileInputStream(archive).use { raw ->
            val input: CompressorInputStream = when (codec) {
                "bz2" -> BZip2CompressorInputStream(BufferedInputStream(raw))
                "xz" -> XZCompressorInputStream(BufferedInputStream(raw))
                else -> GzipCompressorInputStream(BufferedInputStream(raw))
            }
            input.use { stream ->
                FileOutputStream(out).use { output ->
                    var done = 0L
                    while (!cancelled.get()) {
                        val read = stream.read(buf)
                        if (read < 0) break
                        output.write(buf, 0, read)
                        done += read
                        handle.stageProgress(done, size)
                    }
                }
            }
        }
    }

    private fun copy(source: File, out: File) {
        out.parentFile?.mkdirs()
        // Copies in 128 KiB blocks without progress updates or cancel checks.
        source.inputStream().use { input -> out.outputStream().use { output -> input.copyTo(output, 128 * 1024) } }
    }

    private fun unrar(archive: File, handle: DownloadQueue.JobHandle, fallback: String) {
        // RAR and oversized 7z archives need the Linux runtime; without it the error names the
        // format.
        if (!LinuxRuntime.isInstalled(app)) error(app.getString(R.string.stores_itch_archive, fallback))
        val roots = listOf(app.filesDir, app.cacheDir)
        val folder = work.absolutePath
        // Paths under the app's files or cache folder get no bind; any other destination is passed
        // to the guest as a bind.
        val visible = folder.takeIf { path -> roots.none { path.startsWith(it.absolutePath + "/") } }
        val binds = visible?.let { listOf(it) }
        var total = 0L
        // A first listing pass counts entries so extraction progress has a total.
        runBsdtar(binds, listOf("-tf", archive.absolutePath)) { total++ }
        var seen = 0L
        val tail = ArrayDeque<String>()
        // With -v each extracted entry prints a line starting with "x "; all other lines are kept
        // for the error log.
        val code = runBsdtar(binds, listOf("-xvf", archive.absolutePath, "-C", folder)) { line ->
            if (line.startsWith("x ")) handle.stageProgress(++seen, total)
            else {
                // Only the last five non-entry lines are kept.
                if (tail.size == 5) tail.removeFirst()
                tail += line
            }
        }
        // A cancelled run returns without checking the exit code.
        if (cancelled.get()) return
        if (code != 0) {
            handle.log("itch.io: bsdtar exited $code: ${tail.joinToString(" | ")}")
            error(app.getString(R.string.stores_itch_extract_failed, code))
        }
    }

    /** Runs bsdtar in the guest; lines printed by proot itself are not passed on. */
    private fun runBsdtar(binds: List<String>?, args: List<String>, onLine: (String) -> Unit): Int =
        GuestCommand.run(
            app, listOf("/usr/bin/bsdtar") + args,
            logPrefix = "itch-unrar", binds = binds,
            mirrorToLogcat = true, cancel = cancelled,
        ) { line -> if (!line.startsWith("proot ")) onLine(line) }
}
