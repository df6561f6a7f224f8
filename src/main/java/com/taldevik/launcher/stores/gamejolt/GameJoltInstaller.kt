/*
 * Downloads a Game Jolt build for one catalog item, unpacks it into the install folder and records
 * the result in a sidecar. run checks sign-in and ownership, reads any existing sidecar to tell a
 * fresh install, a resume or an update apart, picks a build, then downloads into a per-item
 * scratch directory with HTTP range resumption before install unpacks or copies the artifact and
 * picks an executable. Updates are unpacked into a staging subfolder and merged into the live
 * folder under the commit lock, which dropCaches also takes when updating. The cancelled flag is
 * shared with the unpacker and polled between steps, and a cancelled run returns null instead of
 * throwing.
 */
package com.taldevik.launcher.stores.gamejolt

import android.content.Context
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreArchiveUnpacker
import com.taldevik.launcher.stores.StoreExe
import com.taldevik.launcher.stores.StoreGameSidecar
import com.taldevik.launcher.stores.StoreHosts
import com.taldevik.launcher.stores.StoreInstallRoot
import com.taldevik.launcher.stores.StoreInstalls
import com.taldevik.launcher.stores.download.DownloadQueue
import com.taldevik.launcher.stores.download.DownloadStage
import com.taldevik.launcher.stores.itch.ItchArchives
import com.taldevik.launcher.stores.itch.ItchStaging
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs as a download queue job; cancelled is an AtomicBoolean so cancel can flag the job while run
 * keeps polling it.
 */
class GameJoltInstaller(
    private val app: Context,
    private val item: CatalogItem,
    private val folder: File,
) : DownloadQueue.DownloadJob {

    /**
     * Sidecar found at the start of run; its args and env are carried into the new sidecar.
     */
    private var previous: StoreGameSidecar? = null
    /**
     * True when the folder already holds an installed game or an update in progress; it selects
     * the staging path in install and the lighter cleanup in dropCaches.
     */
    private var updating = false
    private val cancelled = AtomicBoolean(false)
    /**
     * Directory the artifact is unpacked into: the folder itself for fresh installs, the staging
     * subfolder for updates; pick resolves paths relative to it.
     */
    private var work = folder
    /**
     * Lock that keeps the staging merge in install and the update cleanup in dropCaches from
     * overlapping.
     */
    private val commit = Any()

    /**
     * Shares cancelled so extraction can stop early; its work directory is set in install before
     * each unpack.
     */
    private val unpacker = StoreArchiveUnpacker(
        app = app, cancelled = cancelled, label = "Game Jolt",
        unsupported = R.string.stores_gamejolt_archive,
        extractFailed = R.string.stores_gamejolt_extract_failed,
        logName = "gamejolt-unrar",
    )

    /**
     * Returns the folder path on success and null when cancelled; failures are thrown, mostly as
     * IllegalStateException with a localized message.
     */
    override fun run(handle: DownloadQueue.JobHandle): String? {
        if (GameJoltAuth.cookies(app).isBlank()) {
            throw IllegalStateException(app.getString(R.string.stores_sync_sign_in))
        }
        if (!item.isFree && !item.owned) {
            throw IllegalStateException(app.getString(R.string.stores_gamejolt_not_owned))
        }
        // Falls back to the item id when extra has no gameId or an empty one.
        val gameId = item.extra["gameId"].orEmpty().ifEmpty { item.id }
        previous = StoreGameSidecar.read(folder)
        // A sidecar in state "updating" counts even when not installed, so an interrupted update
        // is again treated as an update.
        updating = previous != null &&
            (previous!!.isInstalled || previous!!.state == "updating")
        // An interrupted fresh install of this same item; install then clears the folder, sidecar
        // excepted, before unpacking.
        val resuming = previous != null &&
            previous!!.state == "installing" &&
            previous!!.id == item.id
        // Called before the build list is fetched, so it runs even when the lookup below fails.
        StoreInstalls.begin(folder, Store.GAMEJOLT, item.id, item.title, item.imageUrl, item.imageUrl)

        handle.stage(DownloadStage.MANIFEST)
        val builds = GameJoltBuilds.load(app, gameId)
            ?: throw IllegalStateException(app.getString(R.string.stores_gamejolt_no_game))
        // An explicit buildId is looked up directly, otherwise the preferred build is used; a
        // non-installable build is rejected like a missing one.
        val build = item.extra["buildId"].orEmpty()
            .let { if (it.isBlank()) GameJoltBuilds.preferred(builds) else GameJoltBuilds.byId(builds, it) }
            ?.takeIf { it.installable }
            ?: throw IllegalStateException(app.getString(R.string.stores_gamejolt_no_build))
        handle.log(
            "Game Jolt: installing build ${build.id} (${build.filename}, ${build.size} bytes, " +
                "platforms ${build.platforms.joinToString(",")}, launch ${build.executable.ifBlank { "none" }})",
        )

        val scratch = StoreInstallRoot.scratchDir(app, Store.GAMEJOLT, item.id)
        scratch.mkdirs()
        // Keeps only the last segment for either separator, e.g. "builds\Game.zip" becomes
        // "Game.zip"; blank, "." and ".." fall back to download.bin so the file stays inside
        // scratch.
        val artifactName =
            build.filename.trim().substringAfterLast('/').substringAfterLast('\\').trim()
                .takeIf { it.isNotBlank() && it != "." && it != ".." } ?: "download.bin"
        val artifact = File(scratch, artifactName)

        // install returns null both on cancel and when no executable is found; the branch below
        // tells the two apart.
        val exe = try {
            handle.stage(DownloadStage.DOWNLOAD)
            download(build, artifact, handle)
            if (cancelled.get()) return null
            handle.stage(DownloadStage.INSTALL)
            install(build, artifact, artifactName, handle, resuming)
        } catch (t: Throwable) {
            // A cancelled job leaves cleanup to cancel(deleteFiles).
            if (!cancelled.get()) dropCaches(scratch)
            throw t
        }
            ?: if (cancelled.get()) return null else {
                dropCaches(scratch)
                throw IllegalStateException(app.getString(R.string.stores_gamejolt_no_exe))
            }

        // Reached only on success; a failure has already dropped scratch, so a partial download
        // survives only a cancel without deleteFiles.
        artifact.delete()
        StoreInstalls.deleteTree(scratch)
        val sidecar = StoreGameSidecar(
            store = Store.GAMEJOLT,
            id = item.id,
            title = item.title,
            exe = exe,
            prefix = null,
            runner = null,
            args = previous?.args ?: emptyList(),
            env = previous?.env ?: emptyMap(),
            installVersion = build.stamp,
            installedAt = System.currentTimeMillis(),
            cover = item.imageUrl,
            hero = item.imageUrl,
            extra = mapOf("gameId" to gameId, "buildId" to build.id, "packageId" to build.packageId) +
                if (item.isFree) emptyMap() else mapOf("paid" to "1"),
        )
        // Progress values are narrowed to Int for the stage callback.
        StoreInstalls.complete(app, folder, sidecar) { v, m -> handle.stageProgress(v.toInt(), m.toInt()) }
        GameJoltUpdates.applied(app, item.key)
        return folder.path
    }

    /**
     * The flag is set first so the download and unpack loops stop; file removal is optional.
     */
    override fun cancel(deleteFiles: Boolean) {
        cancelled.set(true)
        if (deleteFiles) dropCaches(StoreInstallRoot.scratchDir(app, Store.GAMEJOLT, item.id))
    }

    /**
     * A fresh install hands folder and scratch to StoreInstalls.discard; an update keeps the live
     * folder and removes only scratch and staging, under commit so it cannot overlap a merge.
     */
    private fun dropCaches(scratch: File) {
        if (!updating) {
            StoreInstalls.discard(app, folder, listOf(scratch))
            return
        }
        synchronized(commit) {
            StoreInstalls.deleteTree(scratch)
            ItchStaging.delete(File(folder, ".taldevik-update"))
        }
    }

    private fun download(build: GameJoltBuild, target: File, handle: DownloadQueue.JobHandle) {
        // The marker records which build a partial download belongs to; a mismatch restarts from scratch.
        val marker = File("${target.path}.from")
        // E.g. build 123, stamp v2, size 5000 gives "123 v2 5000"; any change invalidates the
        // partial file.
        val stamp = "${build.id} ${build.stamp} ${build.size}"
        // A missing target or an unreadable or differing marker deletes the target and writes a
        // fresh marker.
        when {
            !target.isFile -> { target.delete(); marker.writeText(stamp) }
            runCatching { marker.readText() }.getOrNull() != stamp -> { target.delete(); marker.writeText(stamp) }
        }
        val expected = build.size
        // With a known size and a complete file, no request is made; a size of 0 always downloads.
        if (expected > 0L && target.length() == expected) {
            handle.progress(expected, expected)
            return
        }
        var offset = target.length()
        var retried = false
        // Runs at most twice: once more after a first 416.
        while (true) {
            // A new link is requested on every attempt.
            val url = downloadLink(build)
            val connection = URL(StoreHosts.url(url)).openConnection() as HttpURLConnection
            connection.connectTimeout = 30_000
            connection.readTimeout = 60_000
            connection.instanceFollowRedirects = true
            connection.setRequestProperty(
                "User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Safari/537.36",
            )
            connection.setRequestProperty("Accept", "*/*")
            if (offset > 0L) connection.setRequestProperty("Range", "bytes=$offset-")
            try {
                val status = connection.responseCode
                // 416 means the offset lies past the file the server has; the partial file is
                // deleted and one retry starts from zero, and a second 416 fails below.
                if (status == 416 && !retried) {
                    target.delete()
                    offset = 0L
                    retried = true
                    continue
                }
                if (status !in 200..299) {
                    throw IllegalStateException(app.getString(R.string.stores_gamejolt_download_failed, status))
                }
                // A 200 reply to a range request carries the whole file, so the target is
                // overwritten instead of appended.
                val appending = status == 206 && offset > 0L
                if (offset > 0L) {
                    handle.log(
                        if (appending) "Game Jolt: resuming at $offset bytes"
                        else "Game Jolt: server ignored the resume, starting over",
                    )
                }
                val start = if (appending) offset else 0L
                var done = start
                // When appending, Content-Length covers only the remainder, so the offset is
                // added: offset 4000 and length 6000 give 10000; an unknown length falls back to
                // build.size.
                val total = connection.contentLengthLong.takeIf { it > 0L }?.let { if (appending) it + start else it } ?: expected
                handle.progress(done, total)
                val buffer = ByteArray(128 * 1024)
                connection.inputStream.use { input ->
                    FileOutputStream(target, appending).use { output ->
                        while (true) {
                            // Returns without error, leaving the partial file; run then sees
                            // cancelled and returns null.
                            if (cancelled.get()) return
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            done += read
                            handle.progress(done, total)
                        }
                    }
                }
                // A stream that ends before the expected total counts as a failed download.
                if (total > 0L && done < total) {
                    throw IllegalStateException(app.getString(R.string.stores_gamejolt_download_failed, status))
                }
                return
            } finally {
                // Runs on return, retry and throw alike.
                runCatching { connection.disconnect() }
            }
        }
    }

    /**
     * Posts with the session cookies; only an https link is accepted, anything else throws with a
     * reason.
     */
    private fun downloadLink(build: GameJoltBuild): String {
        val response = GameJoltApi.post(
            "/web/discover/games/builds/get-download-url/${build.id}",
            GameJoltAuth.cookies(app),
        )
        val url = response.payload?.optString("url").orEmpty()
        if (url.startsWith("https://")) return url
        throw IllegalStateException(
            when {
                // Code 0 is reported as the server being unreachable.
                response.code == 0 -> app.getString(R.string.stores_gamejolt_download_unreachable)
                !response.ok -> app.getString(R.string.stores_gamejolt_download_failed, response.code)
                else -> app.getString(R.string.stores_gamejolt_download_no_link)
            },
        )
    }

    /**
     * Deletes everything in the folder except the sidecar file.
     */
    private fun clearPartialInstall() {
        folder.listFiles()?.forEach { entry ->
            if (entry.name == ".taldevik-store.json") return@forEach
            if (entry.isDirectory) StoreInstalls.deleteTree(entry) else entry.delete()
        }
    }

    private fun install(
        build: GameJoltBuild,
        archive: File,
        archiveName: String,
        handle: DownloadQueue.JobHandle,
        resuming: Boolean,
    ): String? {
        work = if (updating) File(folder, ".taldevik-update") else folder
        // Removes stale staging from an earlier attempt before unpacking into it.
        if (updating) ItchStaging.delete(work)
        work.mkdirs()
        unpacker.work = work
        if (resuming) clearPartialInstall()

        var exe: String
        try {
            // A bare executable is copied in as-is instead of being extracted.
            if (ItchArchives.kind(archive, archiveName) == "exe") {
                archive.copyTo(File(work, archiveName), overwrite = true)
            } else {
                unpacker.unpack(archive, archiveName, handle)
            }
            exe = pick(build, archiveName)
            // Up to two rounds of nested archives, e.g. a zip holding a tar holding the game.
            repeat(2) {
                if (exe.isNotBlank() || cancelled.get()) return@repeat
                val inner = ItchArchives.inner(work) ?: return@repeat
                handle.log("Game Jolt: no exe yet, unpacking ${inner.name}")
                unpacker.unpack(inner, inner.name, handle)
                if (cancelled.get()) return@repeat
                inner.delete()
                // "Game.exe.zip" yields the hint "Game.exe"; any other name gives null so pick
                // falls back to the build filename.
                val innerHint = inner.name.substringBeforeLast('.').takeIf { name ->
                    name.endsWith(".exe", ignoreCase = true)
                }
                exe = pick(build, innerHint)
            }
        } catch (t: Throwable) {
            if (updating) ItchStaging.delete(work)
            throw t
        }
        // run turns this null into a no-exe error unless cancelled.
        if (exe.isBlank()) {
            handle.log("Game Jolt: no exe found in ${folder.name}")
            if (updating) ItchStaging.delete(work)
            return null
        }
        // Fresh installs were unpacked in place, so there is nothing to merge.
        if (!updating) return if (cancelled.get()) null else exe
        synchronized(commit) {
            // Cancellation is checked again under the lock, so a cancel before the merge starts
            // leaves the live folder untouched.
            if (cancelled.get()) {
                ItchStaging.delete(work)
                return null
            }
            try {
                // The folder is marked before merging; if marking fails, staging is removed and
                // the live folder stays as it was.
                StoreInstalls.markUpdating(folder)
            } catch (t: Throwable) {
                ItchStaging.delete(work)
                throw t
            }
            ItchStaging.merge(work, folder)
            ItchStaging.delete(work)
        }
        return exe
    }

    /**
     * A declared executable is used only if it resolves to a file inside work; the canonical check
     * rejects "../" escapes and errors count as outside. Otherwise the hint is the archive name or
     * the build filename without extension, passed to StoreExe.pick.
     */
    private fun pick(build: GameJoltBuild, archiveName: String?): String {
        if (build.executable.isNotBlank()) {
            val declared = File(work, build.executable.trimStart('/'))
            val inside = runCatching {
                declared.canonicalPath.startsWith(work.canonicalPath + File.separator)
            }.getOrDefault(false)
            if (inside && declared.isFile) return declared.relativeTo(work).path
        }
        val storeHint = archiveName?.takeIf { it.isNotBlank() }
            ?: build.filename.substringBeforeLast('.').takeIf { it.isNotBlank() }
        return StoreExe.pick(work, storeHint, title = item.title)
    }
}
