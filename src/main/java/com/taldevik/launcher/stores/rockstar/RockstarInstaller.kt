/*
 * Installs a Rockstar title chunk by chunk. It checks sign-in and ownership and fetches the build
 * manifest, then plans which chunks still need fetching. Four worker threads each take a batch of
 * chunks, resolve its URLs and write every chunk at its offset, checking length and SHA-256. A
 * ledger file inside the game folder keeps finished chunk keys so a later run can skip them, and
 * the shared cancelled flag is polled at every stage. After the download the executable is located
 * and the install is registered through StoreInstalls.
 */
package com.taldevik.launcher.stores.rockstar

import android.content.Context
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreExe
import com.taldevik.launcher.stores.StoreGameSidecar
import com.taldevik.launcher.stores.StoreInstalls
import com.taldevik.launcher.stores.download.DownloadQueue
import com.taldevik.launcher.stores.download.DownloadStage
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * Downloads one Rockstar Games Launcher title into a game folder and registers it.
 */
class RockstarInstaller(
    private val app: Context,
    private val item: CatalogItem,
    private val folder: File,
) : DownloadQueue.DownloadJob {
    /**
     * Set by cancel and polled by run, by the worker threads and inside fetch; once it is true,
     * run returns null instead of a path.
     */
    private val cancelled = AtomicBoolean(false)

    /**
     * Returns the folder path on success and null when cancelled, and throws on any failure,
     * including each error call below.
     */
    override fun run(handle: DownloadQueue.JobHandle): String? {
        handle.stage(DownloadStage.MANIFEST, app.getString(R.string.stores_sync_sign_in))
        val ticket = RockstarAuth.ticket(app)?.ticket ?: error("Not signed in to Rockstar Games")
        val title = RockstarTitles.byId(item.id)
            ?: error("Rockstar has no PC build of ${item.title}")

        val apps = RockstarApps.fetch(ticket) { handle.log(it) }
        // Ownership is checked against the fetched app list before a deliverer is chosen, so an
        // unowned title fails with its own message.
        if (title !in RockstarLibrary.owned(apps)) error("${item.title} is not in this Rockstar account's library")
        val deliverer = RockstarApps.deliverer(apps.apps, title)
            ?: error("${item.title} is owned through another store and installs from there")
        val branch = RockstarApps.branch(deliverer)!!
        handle.log("rockstar: ${deliverer.name} branch ${branch.name} build ${branch.buildId}")

        val manifest = RockstarManifest.parse(
            RockstarRos.result(
                "app.asmx/GetBuildManifestFull",
                listOf("ticket" to ticket, "branchAccessToken" to branch.accessToken),
            ),
        )
        if (manifest.preload) error("${item.title} is a preload Rockstar has not unlocked yet")
        handle.log("rockstar: build ${manifest.buildId} ${manifest.version}, ${manifest.files.size} files, ${manifest.bytes} bytes")
        // The full manifest size is reported before any file is created, whatever the resume
        // state.
        handle.diskSize(manifest.bytes)

        val tallImageUrl = item.tallImageUrl ?: item.imageUrl
        StoreInstalls.begin(folder, Store.ROCKSTAR, item.id, item.title, tallImageUrl, item.imageUrl)
        // The install is begun before this cancellation check, so a cancel here returns null with
        // the install already begun.
        if (cancelled.get()) return null

        // The ledger lists the chunks already written, so an interrupted download can resume.
        val logFile = RockstarManifest.inside(folder, LEDGER)
        // Each nonblank line is one chunk key; without a ledger every chunk is fetched.
        val verified = if (logFile.isFile) logFile.readLines().filterTo(HashSet()) { it.isNotBlank() } else HashSet()

        // What is left to fetch, crediting the progress bar for chunks already verified.
        var resumed = 0L
        // A chunk is skipped only when it is listed in the ledger and also still verifies on disk.
        // For example, three listed 1 MiB chunks that still verify give resumed = 3 MiB, so
        // progress starts at 3 MiB of the total.
        val plan = buildList {
            for (file in manifest.files) {
                if (cancelled.get()) return null
                val target = RockstarManifest.inside(folder, file.path)
                target.parentFile?.mkdirs()
                for (chunk in file.chunks) {
                    if (cancelled.get()) return null
                    val key = RockstarManifest.key(file, chunk)
                    if (key in verified && RockstarManifest.verified(target, chunk) { cancelled.get() }) {
                        resumed += chunk.size
                        continue
                    }
                    add(file to chunk)
                }
                if (cancelled.get()) return null
                // Every target is sized to its manifest length only after its chunks were checked,
                // so a longer leftover file is trimmed and any chunk offset lands inside the file.
                RandomAccessFile(target, "rw").use { if (it.length() != file.size) it.setLength(file.size) }
            }
        }
        // Lets a worker find the file, and so the target path, for a chunk taken from the queue.
        val owner = plan.associate { (file, chunk) -> "${chunk.fileEntryId}:${chunk.chunkId}" to file }
        val total = manifest.bytes
        val done = AtomicLong(resumed)
        handle.stage(DownloadStage.DOWNLOAD)
        handle.progress(done.get(), total, "Downloading (${manifest.files.size} files)")

        run {
            // The queue is shared, so each batch is polled by exactly one worker.
            val queue = ConcurrentLinkedQueue(RockstarManifest.batches(plan.map { it.second }))
            val failure = AtomicReference<Throwable?>(null)
            // Lock that keeps ledger appends from the workers from interleaving.
            val logWriter = Any()
            val pool = Executors.newFixedThreadPool(
                WORKERS, DownloadQueue.workerFactory("rockstar-dl"),
            )
            repeat(WORKERS) {
                pool.execute {
                    // A worker stops taking batches on cancel, once any worker has recorded a
                    // failure, or when the queue is empty.
                    while (!cancelled.get() && failure.get() == null) {
                        val batch = queue.poll() ?: return@execute
                        try {
                            // A batch's URLs are resolved once; a retry re-resolves its chunk alone.
                            val urls = chunkUrls(ticket, branch.accessToken, batch)
                            for (chunk in batch) {
                                if (cancelled.get()) return@execute
                                val file = owner.getValue("${chunk.fileEntryId}:${chunk.chunkId}")
                                // The first attempt uses the batch's URL. A retry, or a chunk
                                // missing from the batch result, re-resolves this chunk alone. A
                                // chunk that still gets no URL makes getValue throw inside fetch's
                                // try, so that attempt counts as failed.
                                fetch({ (if (it) null else urls[chunk.chunkId]) ?: chunkUrls(ticket, branch.accessToken, listOf(chunk)).getValue(chunk.chunkId) },
                                    RockstarManifest.inside(folder, file.path), chunk, done,
                                ) { handle.progress(done.get(), total, "Downloading (${manifest.files.size} files)") }
                                synchronized(logWriter) { logFile.appendText("${RockstarManifest.key(file, chunk)}\n") }
                            }
                        } catch (e: Throwable) {
                            // Only the first failure is kept; the other workers see it and stop.
                            failure.compareAndSet(null, e)
                        }
                    }
                }
            }
            pool.shutdown()
            // No timeout: this waits until every worker has exited.
            while (!pool.awaitTermination(250, TimeUnit.MILLISECONDS)) Unit
            if (cancelled.get()) return null
            // Rethrown only after all threads have stopped, so no worker is still writing.
            failure.get()?.let { throw it }
        }

        handle.interruptible(false)
        handle.stage(DownloadStage.INSTALL, app.getString(R.string.stores_registering))
        val exe = resolve(folder, title.exe)
            ?: StoreExe.pick(folder, null, item.title).ifEmpty { title.exe.replace('\\', '/') }
        handle.log("rockstar: exe=$exe")

        StoreInstalls.complete(
            app, folder,
            StoreGameSidecar(
                store = Store.ROCKSTAR, id = item.id, title = item.title, exe = exe,
                installVersion = manifest.version.ifEmpty { manifest.buildId }, installedAt = System.currentTimeMillis(),
                cover = tallImageUrl, hero = item.imageUrl,
                extra = mapOf(
                    "rosTitleId" to title.rosTitleId.toString(),
                    "app" to deliverer.name,
                    "buildId" to manifest.buildId,
                    "platform" to title.platform,
                ),
            ),
        ) { step, of -> handle.stageProgress(step.toInt(), of.toInt()) }

        // The ledger is deleted only after registration returns, so a failure during registration
        // leaves it for a resumed run.
        logFile.delete()
        return folder.path
    }

    /**
     * Resolves download URLs for a batch of chunks, keyed by chunk id.
     */
    private fun chunkUrls(ticket: String, branchToken: String, batch: List<RockstarChunk>): Map<String, String> {
        // For example, chunks (7, a) and (7, b) give "7:a,7:b".
        val csv = batch.joinToString(",") { "${it.fileEntryId}:${it.chunkId}" }
        val result = RockstarRos.result(
            "app.asmx/RetrieveFileChunkMulti",
            listOf("ticket" to ticket, "branchAccessToken" to branchToken, "fileEntryAndChunkIdCsv" to csv),
        )
        // Chunks without a RedirectUrl are left out.
        return RockstarRos.all(result, "Chunk").mapNotNull { chunk ->
            val url = RockstarRos.text(chunk, "RedirectUrl") ?: return@mapNotNull null
            // Keyed by the FileChunkId attribute, which run matches against chunk.chunkId.
            chunk.getAttribute("FileChunkId") to url
        }.toMap()
    }

    /**
     * Downloads one chunk into place and checks its length and SHA-256 against the manifest.
     * Tries up to three times; a retry asks [url] for a fresh address.
     */
    private fun fetch(
        url: (Boolean) -> String,
        target: File,
        chunk: RockstarChunk,
        done: AtomicLong,
        report: () -> Unit,
    ) {
        var last: Exception? = null
        repeat(3) { attempt ->
            if (cancelled.get()) return
            // Counts only this attempt's bytes, so a failure or cancel subtracts exactly these
            // from the shared done counter.
            val fresh = AtomicLong(0)
            try {
                // attempt > 0 passes true, asking the supplier for a fresh address.
                val connection = (URL(url(attempt > 0)).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 20_000
                    readTimeout = 60_000
                }
                try {
                    // Any status other than 200 throws and uses up one attempt.
                    if (connection.responseCode != 200) throw IOException("chunk ${chunk.chunkId}: HTTP ${connection.responseCode}")
                    val digest = MessageDigest.getInstance("SHA-256")
                    RandomAccessFile(target, "rw").use { output ->
                        output.seek(chunk.offset)
                        connection.inputStream.use { input ->
                            val buffer = ByteArray(256 * 1024)
                            var lastReport = 0L
                            while (true) {
                                if (cancelled.get()) {
                                    // Nothing partial was verified, so its bytes leave the progress count.
                                    done.addAndGet(-fresh.get())
                                    return
                                }
                                val read = input.read(buffer)
                                if (read < 0) break
                                // Checked before writing, so an over-long stream never writes past
                                // the chunk into the next chunk's region.
                                if (fresh.get() + read > chunk.size) throw IOException("chunk ${chunk.chunkId} is longer than the manifest says")
                                output.write(buffer, 0, read)
                                digest.update(buffer, 0, read)
                                fresh.addAndGet(read.toLong())
                                done.addAndGet(read.toLong())
                                val now = System.currentTimeMillis()
                                // Progress is reported at most every 400 ms per chunk, plus once
                                // more after the check passes.
                                if (now - lastReport > 400) {
                                    report()
                                    lastReport = now
                                }
                            }
                        }
                    }
                    // Produces lowercase hex, which is compared to chunk.sha256 as an exact
                    // string.
                    val got = digest.digest().joinToString("") { "%02x".format(it) }
                    // Both must match, so a stream that ends early fails even though its hash was
                    // computed.
                    if (fresh.get() != chunk.size || got != chunk.sha256) {
                        throw IOException("chunk ${chunk.chunkId} failed its check")
                    }
                    report()
                    return
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                last = e
                // Rolls back this attempt's progress before the next try.
                done.addAndGet(-fresh.get())
            }
        }
        // Throws the exception from the last failed attempt.
        throw last ?: IOException("chunk ${chunk.chunkId} failed")
    }

    override fun cancel(deleteFiles: Boolean) {
        // The flag is set before files are discarded, so workers stop starting new batches.
        cancelled.set(true)
        if (deleteFiles) StoreInstalls.discard(app, folder, emptyList())
    }

    companion object {
        const val LEDGER = ".taldevik-rockstar-chunks"
        /**
         * Also the number of tasks submitted, so each thread runs one worker loop.
         */
        private const val WORKERS = 4

        /**
         * Finds [configured] under [folder], matching each path part case-insensitively.
         * Returns the path relative to [folder], or null when it is not a file there.
         */
        fun resolve(folder: File, configured: String): String? {
            var cursor = folder
            // For example, "Game\\Bin\\play.exe" gives the parts Game, Bin and play.exe, each
            // matched to the first entry with an equal name ignoring case. listFiles returns null
            // for a non-directory, which ends the search with null.
            for (part in configured.replace('\\', '/').split('/').filter(String::isNotEmpty)) {
                cursor = cursor.listFiles()?.firstOrNull { it.name.equals(part, ignoreCase = true) } ?: return null
            }
            // The result uses '/' separators and the on-disk spelling, for example
            // "game/bin/Play.exe".
            return cursor.takeIf(File::isFile)?.relativeTo(folder)?.invariantSeparatorsPath
        }
    }
}
