package com.taldevik.launcher.stores.itch

import android.content.Context
import com.taldevik.launcher.core.AddonPack
import com.taldevik.launcher.runtime.GuestCommand
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.stores.StoreInstalls
import com.taldevik.launcher.stores.download.DownloadQueue
import com.taldevik.launcher.stores.download.DownloadStage
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Turns the patch chain between two builds into the installed build.
 *
 * The apply is done by itch's own tool, butler, executed inside the Linux
 * guest, which verifies the final result against the last build's signature.
 */
object ItchPatch {
    private const val DIR = "/usr/local/lib/taldevik-butler"

    /** Serializes staging of the tool into DIR. */
    private val stageLock = Any()

    /**
     * Whether the patch tool can be used right now. When the butler pack is
     * missing it is requested and false is returned; otherwise the tool is
     * staged into the guest.
     */
    fun ready(context: Context): Boolean {
        if (!AddonPack.BUTLER.available || !LinuxRuntime.isInstalled(context)) return false
        if (!AddonPack.BUTLER.installed(context)) {
            // This only requests the pack. Readiness is reported as false until a later call finds
            // it installed.
            AddonPack.BUTLER.ensure(context)
            return false
        }
        return stage(context)
    }

    /**
     * Copies the pack's butler into the guest at DIR, re-copying only when the
     * pack's version differs from the staged one or the binary is missing.
     */
    private fun stage(context: Context): Boolean = synchronized(stageLock) {
        val pack = AddonPack.BUTLER.dir(context)
        // Trimming the leading slash makes the guest path resolve under the runtime's root
        // directory on the host.
        val target = File(LinuxRuntime.rootDir(context), DIR.removePrefix("/"))
        val version = File(pack, "version").readText()
        // A missing or unreadable staged version counts as a mismatch and forces a re-copy.
        if (runCatching { target.resolve("version").readText() }.getOrNull() == version &&
            target.resolve("butler").isFile) return@synchronized true
        target.mkdirs()
        pack.listFiles()
            ?.filter { it.isFile && it.name !in setOf("version", ".complete") }
            .orEmpty()
            .forEach { source ->
                // copy-then-rename, so an interrupted copy never leaves a
                // partial file under the real name.
                val staged = target.resolve(source.name + ".staged")
                source.inputStream().use { i -> staged.outputStream().use { i.copyTo(it) } }
                // The file is made executable for all users, not only the owner.
                staged.setExecutable(true, false)
                // A failed rename throws here, before the version is written.
                check(staged.renameTo(target.resolve(source.name)))
            }
        // The version is written only after every file has been renamed, so an interrupted stage
        // leaves no matching version and is copied again next time.
        target.resolve("version").writeText(version)
        true
    }

    /**
     * Downloads the patch chain from [from] to [to] and applies it to
     * [installed], writing the result to [out].
     */
    fun run(
        app: Context,
        key: String,
        downloadKeyId: String,
        from: String,
        to: String,
        fullSize: Long,
        installed: File,
        out: File,
        scratch: File,
        handle: DownloadQueue.JobHandle,
        cancelled: AtomicBoolean,
    ): Outcome {
        if (!ready(app)) return Outcome.Failed("the patch tool is not ready")
        val chain = ItchBuilds.path(key, from, to, downloadKeyId)
            ?: return Outcome.Failed("no patch path from build $from to $to")
        // Patching only pays off when the chain is smaller than the full
        // download; a fullSize of 0 or less skips the comparison.
        val chainSize = chain.sumOf { it.patchSize }
        // For example, a 120 MB chain against a 100 MB full build fails here.
        if (fullSize > 0 && chainSize > fullSize) {
            return Outcome.Failed("the patches are larger than a full download")
        }

        val patches = File(scratch, "patches")
        patches.deleteRecursively()
        patches.mkdirs()
        try {
            handle.stage(DownloadStage.DOWNLOAD)
            var done = 0L
            val files = chain.mapIndexed { i, step ->
                val file = File(patches, "$i.pwr")
                // This is captured per step so progress stays cumulative. With patches of 10 and
                // 30 bytes, the second reports 10 + got out of 40.
                val base = done
                val ok = ItchBuilds.download(
                    ItchBuilds.fileUrl(step.buildId, step.patchFile, downloadKeyId),
                    key,
                    file,
                    cancelled,
                    { got -> handle.progress(base + got, chainSize) },
                )
                // Cancellation is checked before the download result, so a download aborted by
                // cancelling reports Cancelled, not Failed.
                if (cancelled.get()) return Outcome.Cancelled
                if (!ok) return Outcome.Failed("build ${step.buildId}: the patch did not download")
                done += step.patchSize
                file
            }
            // The signature of the last build in the chain verifies the final result.
            val signature = File(patches, "final.sig")
            val last = chain.last()
            val sigged = ItchBuilds.download(
                ItchBuilds.fileUrl(last.buildId, last.signatureFile, downloadKeyId),
                key,
                signature,
                cancelled,
                {},
            )
            if (cancelled.get()) return Outcome.Cancelled
            if (!sigged) return Outcome.Failed("build ${last.buildId}: the signature did not download")

            handle.stage(DownloadStage.INSTALL)
            return apply(app, files, signature, installed, out, scratch, cancelled)
        } finally {
            // The downloaded patches and signature are removed on every return, including cancel
            // and failure.
            StoreInstalls.deleteTree(patches)
        }
    }

    sealed interface Outcome {
        data object Applied : Outcome
        data object Cancelled : Outcome
        data class Failed(val reason: String) : Outcome
    }

    /**
     * Applies every patch in order, each intermediate build in its own
     * directory under scratch and the last one into out. An intermediate is
     * deleted once the next patch has been applied from it.
     */
    private fun apply(
        app: Context,
        patches: List<File>,
        signature: File,
        installed: File,
        out: File,
        scratch: File,
        cancelled: AtomicBoolean,
    ): Outcome {
        var source = installed
        var lastGood: File? = null
        try {
            patches.forEachIndexed { i, patch ->
                val last = i == patches.lastIndex
                val stage = if (last) out else File(scratch, "patched-$i")
                // Start each target from an empty directory.
                ItchStaging.delete(stage)
                stage.mkdirs()
                val staging = File(scratch, "butler-staging-$i")
                staging.deleteRecursively()
                staging.mkdirs()
                val command = buildList {
                    add("$DIR/butler"); add("apply"); add("--assume-yes")
                    add("--staging-dir"); add(staging.absolutePath)
                    add("-d"); add(stage.absolutePath)
                    // Only the final apply is verified against the signature.
                    if (last) { add("--signature"); add(signature.absolutePath) }
                    add(patch.absolutePath)
                    // The patch comes before the build it is applied to.
                    add(source.absolutePath)
                }
                // Keeps the last four output lines, skipping proot's own, for
                // the failure message.
                val tail = ArrayDeque<String>()
                // Paths outside the app's files and cache directories have to
                // be bound into the guest explicitly.
                val owned = listOf(installed, out, scratch).map { it.absolutePath }
                    .filter { path ->
                        listOf(app.filesDir, app.cacheDir)
                            .none { path.startsWith(it.absolutePath + "/") }
                    }.distinct()
                val code = try {
                    GuestCommand.run(
                        app,
                        command,
                        tag = "itch-butler",
                        boundPaths = owned.takeIf { it.isNotEmpty() },
                        isolate = true,
                        cancelled = cancelled,
                        onLine = { line ->
                            if (!line.startsWith("proot ")) {
                                if (tail.size == 4) tail.removeFirst()
                                tail.addLast(line)
                            }
                        },
                    )
                } finally {
                    // The staging directory goes even when the command throws.
                    StoreInstalls.deleteTree(staging)
                }
                // This runs before the exit-code check, so a process stopped by cancelling is
                // reported as Cancelled.
                if (cancelled.get()) return Outcome.Cancelled
                if (code != 0) {
                    return Outcome.Failed("butler exited $code: ${tail.joinToString(" | ")}")
                }
                // The previous intermediate was this step's source, so it is deleted only after
                // this apply succeeded.
                lastGood?.let { StoreInstalls.deleteTree(it) }
                // installed and out are never tracked here, so neither the original build nor the
                // result is ever deleted below.
                lastGood = if (last) null else stage
                source = stage
            }
            return Outcome.Applied
        } finally {
            // Remove any intermediate build still left.
            lastGood?.let { StoreInstalls.deleteTree(it) }
        }
    }
}
