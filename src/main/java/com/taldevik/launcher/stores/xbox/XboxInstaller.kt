/*
 * Installs an Xbox catalog item, either a whole game or add-on content placed inside the base
 * game's folder, by starting a Xodus child process and turning the NEXUS_PROGRESS JSON lines on
 * its stdout into stages and byte counts on the download handle. Stderr lines are logged and the
 * last forty are kept for failure reports and licence messages. run checks the item, prepares the
 * folder, builds the command line, waits for the process to exit, then records the finished
 * install. cancel and run share the cancelled flag, the running and delete pair guarded by this
 * instance's monitor, the live child and the paused latch, and whichever side finds run inactive
 * does the folder cleanup.
 */
package com.taldevik.launcher.stores.xbox

import android.content.Context
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreAccounts
import com.taldevik.launcher.stores.StoreGameSidecar
import com.taldevik.launcher.stores.StoreInstallRoot
import com.taldevik.launcher.stores.StoreInstalls
import com.taldevik.launcher.stores.StoresState
import com.taldevik.launcher.stores.download.DownloadQueue
import com.taldevik.launcher.stores.download.DownloadStage
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParserException
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Installs an Xbox game or add-on content by running Xodus and following its progress stream.
 */
internal class XboxInstaller(
    private val app: Context,
    private val item: CatalogItem,
    private val folder: File,
) : DownloadQueue.DownloadJob {
    /**
     * Published while the process runs so cancel, on another thread, can reach it; null before
     * start and after run ends.
     */
    @Volatile
    private var child: Xodus.Child? = null

    /**
     * Written by cancel and read by run's finally block, both under this instance's lock.
     */
    @Volatile
    private var delete = false

    /** True from run's first cancelled check until its finally block; guarded by this. */
    private var running = false

    /**
     * Checked before run starts, right after the process starts, and after it exits.
     */
    private val cancelled = AtomicBoolean(false)
    /**
     * Released by the first progress event that reports paused; cancel waits up to 3 seconds on it
     * before closing the process.
     */
    private val paused = CountDownLatch(1)
    /**
     * Case-insensitive, so "EAppxBundle" counts. It selects the legacy-install command, drops
     * --control-stdin, and makes cancel skip the pause request.
     */
    private val legacy = item.extra["format"]?.lowercase() in setOf("eappx", "eappxbundle")

    /** Keep enough stderr to show *why* Microsoft refused a licence in the install report. */
    private val errors = ConcurrentLinkedQueue<String>()

    /**
     * Returns the folder path on success or null when cancelled, and throws with a user-facing
     * message on any other failure.
     */
    override fun run(handle: DownloadQueue.JobHandle): String? {
        // Because cancel takes the same lock, either run sees the cancel and returns before
        // touching the folder, or cancel sees run active and leaves cleanup to the finally block.
        synchronized(this) {
            if (cancelled.get()) return null
            running = true
        }
        try {
            StoreAccounts.signedInAs(app, Store.XBOX)
                ?: error("Sign in to Xbox before installing.")
            // Only two uppercase letters are kept, so "US" passes, while "us" or "USA" fall back
            // to Xodus.market().
            val market = item.extra["market"]
                ?.takeIf { it.matches(Regex("[A-Z]{2}")) }
                ?: Xodus.market()
            val contentId = item.extra["contentId"].orEmpty()
            // Checks only length and characters: 36 hex digits or hyphens, with hyphen positions
            // not checked.
            require(contentId.matches(Regex("[a-fA-F0-9-]{36}"))) {
                "Select a PC game package before installing."
            }
            val baseId = item.extra["baseId"]
            val contentInstall = !baseId.isNullOrBlank()
            if (contentInstall) {
                // baseId is non-null here because contentInstall requires it to be non-blank.
                check(!XboxRuntime.isActive(baseId!!)) {
                    "Close the base game before changing Xbox content."
                }
                check(item.id in XboxManifest.read(XboxContent.base(app, item).folder).related) {
                    "This content is not related to the base game."
                }
                // The folder must resolve to exactly <base folder>/.xbox-content/<item id>, so the
                // deleteTree in the finally block stays inside that subtree.
                require(folder.canonicalPath == "${XboxContent.base(app, item).folder.canonicalPath}/.xbox-content/${item.id}")
                // Any existing marker is removed before the new install starts, and mkdirs creates
                // the folder when it is absent.
                File(folder, ".taldevik-content.json").delete()
                folder.mkdirs()
            } else {
                check(!XboxRuntime.isActive(item.id)) {
                    "Close this Xbox game before updating it."
                }
                // Games are marked as updating and get an install record with title and images
                // before the process starts.
                StoreInstalls.markUpdating(folder)
                StoreInstalls.begin(
                    folder,
                    Store.XBOX,
                    item.id,
                    item.title,
                    item.tallImageUrl,
                    item.imageUrl,
                )
            }
            // Content passes its contentId as the package. A game passes its own id and names the
            // chosen package through --selected-content-id.
            val packageId = if (contentInstall) contentId else item.id
            val guestDestination = StoreInstallRoot.guestPathForXodus(app, folder)
            val contentArgs = if (contentInstall) emptyList() else listOf("--selected-content-id", contentId)
            val command = if (legacy) "legacy-install" else "streaming"
            // Legacy installs add --store-id. Streaming installs add --control-stdin, which lets
            // cancel send the pause command.
            val arguments = if (legacy) {
                listOf(command, packageId, guestDestination, "--market", market, "--progress-json", "--store-id", item.id) + contentArgs
            } else {
                listOf(command, packageId, guestDestination, "--market", market, "--progress-json", "--control-stdin") + contentArgs
            }
            // use closes the child when the block ends, and child is set so cancel can stop it
            // mid-run.
            Xodus.start(app, arguments).use { process ->
                child = process
                val signInRejected = AtomicBoolean(false)
                // Flags the licensing 401 message so the user is told to sign in again.
                val signinRejection = Regex(
                    """Microsoft content licensing rejected sign-in \(HTTP 401\)\. Sign in again in Settings\.""",
                )
                // Runs per stderr line, trimming the queue back to MAX_ERROR_LINES after each add
                // and flagging the licensing 401 message.
                val diagnostics = Xodus.diagnostics(process) { line ->
                    StoresState.logLine("Xbox: $line")
                    errors.add(line)
                    while (errors.size > MAX_ERROR_LINES) errors.poll()
                    if (signinRejection.matches(line)) signInRejected.set(true)
                }
                // A cancel that came before child was set found null and, with run active, did
                // nothing, so the process is destroyed here instead.
                if (cancelled.get()) process.process.destroy()
                var completed = false
                // Starting at -1 lets a first event with sequence 0 pass the check below.
                var sequence = -1L
                process.process.inputStream.bufferedReader().useLines { lines ->
                    lines.forEach { line ->
                        if (!line.startsWith("NEXUS_PROGRESS ")) return@forEach
                        val progress = JSONObject(line.removePrefix("NEXUS_PROGRESS "))
                        // A schema other than 1, or a repeated or out-of-order sequence, throws
                        // IllegalArgumentException and fails the install.
                        require(progress.getInt("schema") == 1 && progress.getLong("sequence") > sequence)
                        sequence = progress.getLong("sequence")
                        if (progress.optBoolean("paused")) paused.countDown()
                        // Download phases report bytes, installing and finalizing switch to the
                        // install stage, complete is remembered, and any unknown phase shows the
                        // manifest stage.
                        when (progress.getString("phase")) {
                            "downloading", "download", "transfer" -> handle.progress(
                                progress.getLong("completedBytes"),
                                progress.optLong("totalBytes"),
                            )
                            "installing" -> {
                                handle.stage(DownloadStage.INSTALL)
                                // optLong yields 0 when totalBytes is missing, so byte progress is
                                // reported only when a positive total arrives.
                                progress.optLong("totalBytes").takeIf { it > 0 }?.let {
                                    handle.stageProgress(progress.getLong("completedBytes"), it)
                                }
                            }
                            "finalizing" -> handle.stage(DownloadStage.INSTALL)
                            "complete" -> completed = true
                            else -> handle.stage(DownloadStage.MANIFEST)
                        }
                    }
                }
                // stdout has closed by now; if the process has not exited within 15 seconds, run
                // fails.
                check(process.process.waitFor(15, TimeUnit.SECONDS)) { "Xbox installer did not exit." }
                // Gives the stderr reader up to two seconds to add its final lines to errors.
                diagnostics.join(2_000)
                // Checked before any error so a cancelled run returns null instead of a failure.
                if (cancelled.get()) return null
                if (signInRejected.get()) error(app.getString(R.string.stores_xbox_sign_in_again))
                val status = process.process.exitValue()
                // Exit code 0 without a complete phase still counts as failure. The report is
                // written first, then a classified licence message wins over the generic text with
                // the last three stderr lines.
                if (status != 0 || !completed) {
                    val tail = errors.toList().takeLast(MAX_ERROR_LINES)
                    report(command, packageId, market, status, tail)
                    licenseRefusal(tail)?.let { error(app.getString(it)) }
                    error(
                        "Xbox download did not complete. Resume to retry with fresh licenses." +
                            tail.takeLast(3).joinToString("") { "\n$it" },
                    )
                }
            }
            if (contentInstall) {
                XboxContent.complete(app, item, folder)
                return folder.path
            }
            // A missing executable fails the install after logging what the folder holds.
            val launchExe = runCatching { executable(folder) }
                .onFailure {
                    // Lists at most 40 entry names, sorted, to keep the log line short.
                    val names = (folder.list() ?: emptyArray()).sorted().take(40).joinToString()
                    StoresState.logLine("Xbox: install folder holds $names")
                }
                .getOrThrow()
            // contentId and market are merged last, so they replace any same-named keys in
            // item.extra.
            StoreInstalls.complete(
                app,
                folder,
                StoreGameSidecar(
                    Store.XBOX,
                    item.id,
                    item.title,
                    launchExe,
                    installVersion = XboxManifest.read(folder).version,
                    installedAt = System.currentTimeMillis(),
                    cover = item.tallImageUrl,
                    hero = item.imageUrl,
                    extra = item.extra + mapOf("contentId" to contentId, "market" to market),
                ),
            )
            return folder.path
        } finally {
            // Cleared first so a cancel arriving from here on takes its no-process path.
            child = null
            // Set by a cancel that came while run was active. Content lives inside the base game
            // folder and only its own tree is removed; a game folder is discarded.
            if (synchronized(this) { running = false; delete }) {
                val baseId = item.extra["baseId"]
                if (!baseId.isNullOrBlank()) StoreInstalls.deleteTree(folder)
                else StoreInstalls.discard(app, folder, emptyList())
            }
        }
    }

    /** Writes the captured stderr to xbox-install.log and logs the last line. */
    private fun report(command: String, packageId: String, market: String, status: Int, lines: List<String>) {
        // The header records the command, format and exit code, followed by the captured stderr
        // tail.
        val body = buildString {
            append("command: $command $packageId --market $market").append('\n')
            append("legacy: ").append(legacy).append('\n')
            append("exit: ").append(status).append('\n')
            append("--- stderr (last ").append(lines.size).append(" lines) ---").append('\n')
            lines.forEach { append(it).append('\n') }
        }
        // Any failure to write the log file is swallowed, so reporting never replaces the install
        // error.
        runCatching {
            // getExternalFilesDir() can return null when storage is unavailable.
            val dir = app.getExternalFilesDir(null) ?: return@runCatching
            File(dir, "xbox-install.log").writeText(body)
        }
        StoresState.logLine("Xbox install failed (exit $status): ${lines.lastOrNull().orEmpty()}")
    }

    companion object {
        const val DEVICES_URL = "https://account.microsoft.com/devices/content"
        /**
         * Prefix of the stderr lines licenseRefusal reads. The word after it picks the message, so
         * "content-device-limit" maps to the device-group-full string.
         */
        private const val LICENSE_DIAGNOSTIC = "NEXUS_CONTENT_LICENSE_DIAGNOSTIC_V1 "
        /**
         * Limits both the stderr kept in errors and the tail written to the report.
         */
        private const val MAX_ERROR_LINES = 40

        /** Maps the last licence diagnostic line to a user message, or null when it is not classified. */
        internal fun licenseRefusal(lines: List<String>): Int? =
            when (lines.lastOrNull { it.startsWith(LICENSE_DIAGNOSTIC) }
                ?.removePrefix(LICENSE_DIAGNOSTIC)?.substringBefore(' ')) {
                "content-device-limit" -> R.string.stores_xbox_device_group_full
                "content-device-name" -> R.string.stores_xbox_license_refused
                else -> null
            }

        /**
         * Failures surface in run, which logs the folder contents before rethrowing.
         */
        @Throws(IOException::class, XmlPullParserException::class)
        internal fun executable(folder: File): String = XboxManifest.executable(folder)
    }

    /**
     * Sets the flags under the lock and reports whether run was inactive at that moment.
     */
    override fun cancel(deleteFiles: Boolean) {
        val idle = synchronized(this) {
            cancelled.set(true)
            delete = deleteFiles
            !running
        }
        val active = child
        // With no process and run not active, cleanup cannot be left to its finally block; while
        // run is active, its finally block does the cleanup.
        if (active == null) {
            // Cleanup happens here only when files should go and run is not active. Content
            // folders use deleteLater, while a game folder is discarded.
            if (deleteFiles && idle) {
                val baseId = item.extra["baseId"]
                if (!baseId.isNullOrBlank()) StoreInstalls.deleteLater(folder)
                else StoreInstalls.discard(app, folder, emptyList())
            }
            return
        }
        // Stopping runs on its own thread so cancel does not block for the pause wait. Streaming
        // installs first ask Xodus to pause and wait up to 3 seconds for it to confirm, and errors
        // are ignored.
        Thread({
            runCatching {
                if (!legacy) {
                    active.send(JSONObject().put("schema", 1).put("command", "pause"))
                    paused.await(3, TimeUnit.SECONDS)
                }
                active.close()
            }
        }, "xbox-download-stop").start()
    }
}
