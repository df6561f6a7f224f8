/*
 * Builds shareable zip bundles of recent diagnostic logs for one session folder. The logs come
 * from the session itself, store and tool log directories, Battle.net locations, anti-cheat
 * directories and live Steam logs. collect discovers candidates and gives each a category and a
 * sanitised entry name. Then create (one archive per category) or createLegacy (one archive) takes
 * the candidates in priority order. Each one is copied into a private staging directory by
 * snapshot, then streamed into the zip through LogRedactor while a byte budget is charged. Each
 * archive closes with diagnostics-manifest.json, which records per file what was captured,
 * truncated, omitted or failed and why. Staging directories are leased under a process monitor
 * plus a cache-level file lock, and cleanupAbandonedStages deletes stages whose marker lock no
 * live owner holds.
 */
package com.taldevik.launcher.session

import android.content.Context
import android.os.ParcelFileDescriptor
import android.system.Os
import android.system.OsConstants
import com.taldevik.launcher.core.LogRedactor
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.runtime.BattleNet
import com.taldevik.launcher.runtime.LinuxRuntime
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.channels.SeekableByteChannel
import java.nio.file.FileVisitResult
import java.nio.file.FileVisitor
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object EnhancedSessionLogShare {
    /**
     * Each suffix names one archive in create and is written as the manifest category; GAMES also
     * receives the rounding remainder of the byte budget.
     */
    private enum class Category(val suffix: String) { SESSION("session"), GRAPHICS("graphics"), GAMES("games") }

    /**
     * Signals that the staging directory cannot be used; addCandidate rethrows it, so it aborts
     * the whole archive instead of becoming a per-file record.
     */
    private class StageUnavailableException(cause: Throwable) :
        IOException("Diagnostic staging directory is unavailable", cause)

    /**
     * Wraps failures while reading a source so writeStage lets them pass unchanged and
     * addCandidate can report the underlying cause's class name as a per-file error.
     */
    private class SourceReadException(cause: Throwable) :
        IOException("Could not read diagnostic source", cause)

    /**
     * limit is the fixed allowance reported in the manifest; remaining is reduced by each
     * snapshot's raw size, and once it reaches zero every later candidate is omitted with
     * bundle-byte-limit.
     */
    private class Budget(val limit: Long, var remaining: Long = limit)
    /**
     * Holds a staging directory together with the exclusive lock on its .active marker; while that
     * lock is held, cleanupAbandonedStages treats the directory as owned and leaves it alone.
     */
    class DiagnosticStageLease(
        val directory: File,
        private val canonicalPath: String,
        private val channel: FileChannel,
        private val lock: FileLock,
    ) : Closeable {
        /**
         * The path leaves activeStagePaths first, then the lock and channel are released, and the
         * directory is deleted last even if release or close throws; all of it runs under the
         * monitor that cleanup also takes, so cleanup in this process cannot interleave with a
         * half-released stage.
         */
        override fun close() {
            synchronized(stageLifecycleMonitor) {
                activeStagePaths.remove(canonicalPath)
                try {
                    lock.release()
                } finally {
                    try {
                        channel.close()
                    } finally {
                        directory.deleteRecursively()
                    }
                }
            }
        }
    }
    /**
     * partial is set when a compatdata listing or attribute read failed or a label could not be
     * made unique, so the manifest can report incomplete discovery.
     */
    private class AntiCheatRoots(
        val roots: List<Pair<String, File>>,
        val partial: Boolean,
    )
    /**
     * anchor is the directory the descriptor walk starts from, and file must lie strictly below
     * it; a non-null linePrefix means only lines starting with that prefix are extracted instead
     * of copying the whole file.
     */
    private data class Candidate(
        val file: File,
        val anchor: File,
        val entry: String,
        val origin: String,
        val category: Category,
        val linePrefix: String? = null,
    )
    /**
     * One manifest row; sourceBytes is the size seen on the source and capturedBytes the raw
     * staged size before redaction, both zero for omitted entries.
     */
    private data class Record(
        val entry: String,
        val origin: String,
        val status: String,
        val sourceBytes: Long,
        val capturedBytes: Long,
        val reason: String? = null,
    )
    /**
     * truncated is true when the raw copy or the filtered extraction did not keep everything the
     * source held.
     */
    private data class Snapshot(
        val file: File,
        val sourceBytes: Long,
        val truncated: Boolean,
    )
    /**
     * truncated means a count or visit limit stopped discovery early; partial means some
     * filesystem access failed along the way.
     */
    private data class CollectionResult(
        val candidates: List<Candidate>,
        val truncated: Boolean,
        val partial: Boolean,
    )
    private data class ScanResult(
        val files: List<File>,
        val truncated: Boolean,
        val partial: Boolean,
    )
    /**
     * entry is already the archive path under battlenet/ for this file, and root is the directory
     * it was listed from.
     */
    private data class LegacySource(
        val file: File,
        val root: File,
        val entry: String,
    )
    private data class LegacyDiscovery(
        val sources: List<LegacySource>,
        val truncated: Boolean,
        val partial: Boolean,
    )

    /**
     * Per-thread opener that tests install to replace descriptor-based source access; when unset,
     * withAndroidSecureChannel is used.
     */
    private val sourceOpenerOverride = ThreadLocal<SecureSourceOpener?>()
    /**
     * Serialises stage creation, release and cleanup among threads of this process; the file lock
     * in withStageLifecycleLock covers other processes.
     */
    private val stageLifecycleMonitor = Any()
    /**
     * Canonical paths of stages currently leased in this process; cleanup skips these without
     * opening or probing their markers.
     */
    private val activeStagePaths = linkedSetOf<String>()

    internal fun acquireDiagnosticStage(
        context: Context,
        outputName: String,
    ): DiagnosticStageLease {
        // outputName must be a single non-blank file name so the stage lands directly in the cache
        // directory; a value with a separator fails with IllegalArgumentException.
        require(outputName.isNotBlank() && File(outputName).name == outputName)
        val cache = context.cacheDir
        return withStageLifecycleLock(cache) {
            // The random UUID gives each lease its own directory and produces the
            // <output>-<uuid>.diagnostic-stage shape that isDiagnosticStage recognises during
            // cleanup.
            val directory = File(
                cache,
                "$outputName-${UUID.randomUUID()}.diagnostic-stage"
            )
            // mkdir fails if the name already exists, so an existing directory is never adopted as
            // a new stage.
            if (!directory.mkdir()) {
                throw IOException("Could not create the diagnostic staging directory")
            }
            val channel = try {
                // CREATE_NEW refuses an existing marker, so a lease always locks a marker it
                // created itself.
                FileChannel.open(
                    File(directory, ".active").toPath(),
                    StandardOpenOption.CREATE_NEW,
                    StandardOpenOption.WRITE
                )
            } catch (error: Exception) {
                // Without the marker the stage could not be locked, so the empty directory is
                // removed before the error propagates.
                directory.deleteRecursively()
                throw IOException(
                    "Could not create the diagnostic staging lock",
                    error
                )
            }
            try {
                // tryLock returns null when another process holds the lock; in that case, as with
                // any other failure here, the catch closes the channel and deletes the directory
                // so no unlocked stage is left behind.
                val heldLock = channel.tryLock()
                    ?: throw IOException("Could not lock the diagnostic staging directory")
                val canonicalPath = directory.canonicalPath
                // Registered only once the lock is held; DiagnosticStageLease.close removes it
                // again.
                activeStagePaths += canonicalPath
                DiagnosticStageLease(directory, canonicalPath, channel, heldLock)
            } catch (error: Exception) {
                channel.close()
                directory.deleteRecursively()
                throw IOException("Could not lock the diagnostic staging directory", error)
            }
        }
    }

    internal fun cleanupAbandonedStages(context: Context) {
        val cache = context.cacheDir
        // The canonical parent is compared below so a directory whose real location lies outside
        // the cache is skipped and never deleted.
        val parent = cache.canonicalFile
        withStageLifecycleLock(cache) {
            // Only non-linked directories directly inside the cache are considered; a null listing
            // leaves nothing to do.
            cache.listFiles()?.forEach { candidate ->
                if (!candidate.isDirectory ||
                    Files.isSymbolicLink(candidate.toPath()) ||
                    candidate.canonicalFile.parentFile != parent
                ) {
                    return@forEach
                }
                // Names must have the stage shape, and stages leased in this process are skipped
                // before any marker is touched.
                if (
                    !isDiagnosticStage(candidate.name) ||
                    candidate.canonicalPath in activeStagePaths
                ) {
                    return@forEach
                }
                val activeMarker = File(candidate, ".active")
                // A linked marker is never opened, so a link cannot make cleanup create or lock a
                // file somewhere else.
                if (Files.isSymbolicLink(activeMarker.toPath())) return@forEach
                // CREATE recreates a missing marker so the lock probe still works; if the marker
                // cannot be opened at all the stage is kept.
                val channel = runCatching {
                    FileChannel.open(
                        activeMarker.toPath(),
                        StandardOpenOption.CREATE,
                        StandardOpenOption.WRITE
                    )
                }.getOrNull() ?: return@forEach
                // A stage whose marker can still be locked has no live owner
                val unclaimed = try {
                    // OverlappingFileLockException means this JVM already holds a lock on that
                    // file, so the stage counts as owned.
                    val lock = try {
                        channel.tryLock()
                    } catch (_: OverlappingFileLockException) {
                        null
                    }
                    // The probe lock is released at once; no other process can lease a stage
                    // meanwhile, because stage creation takes the same lifecycle lock this whole
                    // loop runs under.
                    lock?.release()
                    lock != null
                } finally {
                    channel.close()
                }
                // Deletion happens only after the marker channel is closed, so no probe lock
                // outlives the check.
                if (unclaimed) candidate.deleteRecursively()
            }
        }
    }

    // Stage directories are named "<output>-<uuid>.diagnostic-stage"
    private fun isDiagnosticStage(name: String): Boolean {
        if (!name.endsWith(".diagnostic-stage")) return false
        val identifier = name.removeSuffix(".diagnostic-stage")
        // At least 38 characters are needed: one for the output name, the dash, and 36 for the
        // UUID; in "share-" followed by a UUID, position length − 37 is that dash.
        if (identifier.length < 38 || identifier[identifier.length - 37] != '-') {
            return false
        }
        // The round trip rejects strings that UUID.fromString accepts but does not print back
        // unchanged, such as uppercase hex; a parse failure also yields false.
        return runCatching {
            UUID.fromString(identifier.takeLast(36)).toString() ==
                identifier.takeLast(36)
        }.getOrDefault(false)
    }

    /**
     * Takes the in-process monitor first, then an exclusive lock on .diagnostic-stages.lock in the
     * cache, which waits for other processes; the monitor is needed because a second lock on that
     * file from this JVM would throw OverlappingFileLockException instead of waiting. Both are
     * released when block returns or throws.
     */
    private inline fun <T> withStageLifecycleLock(cache: File, block: () -> T): T =
        synchronized(stageLifecycleMonitor) {
            FileChannel.open(
                File(cache, ".diagnostic-stages.lock").toPath(),
                StandardOpenOption.CREATE,
                StandardOpenOption.WRITE
            ).use { lockUtil ->
                lockUtil.lock().use { block() }
            }
        }

    /**
     * Passing null clears the override for the calling thread only.
     */
    internal fun setSourceOpenerForTest(opener: SecureSourceOpener?) {
        if (opener == null) sourceOpenerOverride.remove() else sourceOpenerOverride.set(opener)
    }

    internal fun hasSourceOpenerForTest(): Boolean = sourceOpenerOverride.get() != null

    fun create(
        context: Context,
        folder: File,
        onProgress: ((Float) -> Unit)? = null,
        limits: EnhancedShareLimits = EnhancedShareLimits(),
    ): List<File> {
        // A missing, non-directory or linked folder, or any non-positive limit, yields no archives
        // and leaves the share directory untouched.
        if (!folder.isDirectory || Files.isSymbolicLink(folder.toPath()) ||
            limits.maxFilesPerArchive < 1 || limits.maxBytesPerFile < 1 || limits.maxBytesTotal < 1
        ) {
            return emptyList()
        }
        // The share directory is emptied and recreated so archives from an earlier run are not
        // returned or shared again.
        val output = SessionLogShare.shareDir(context)
        output.deleteRecursively()
        output.mkdirs()
        // The stage lease is closed in the finally block below, so its directory and any snapshots
        // left in it are removed even if an archive fails midway.
        val diagnosticStage = acquireDiagnosticStage(context, output.name)
        val stage = diagnosticStage.directory
        try {
            val runtimeRoot = LinuxRuntime.rootDir(context)
            // Redaction learning runs before any file is scrubbed; its result only appears in the
            // manifests as complete or incomplete.
            val redactionLearningComplete = LogRedactor.learnFromRuntime(runtimeRoot)
            // includeLegacy false selects recursive Battle.net scans and keeps the line-prefix
            // trace candidates.
            val discovered = collect(context, folder, limits.maxDiscoveredFiles, includeLegacy = false)
            // Floored at 1 so progress never divides by zero when nothing was discovered.
            val totalItems = discovered.candidates.size.coerceAtLeast(1)
            var processedItems = 0
            val archives = mutableListOf<File>()
            // The total is split evenly and GAMES takes the remainder: with maxBytesTotal 100,
            // SESSION and GRAPHICS get 33 each and GAMES 100 − 66 = 34. Each category has its own
            // Budget, so one category cannot use up another's share.
            val perCategoryBudget = limits.maxBytesTotal / Category.entries.size
            val budgets = Category.entries.associateWith { category ->
                Budget(
                    if (category == Category.GAMES) {
                        limits.maxBytesTotal - 2 * perCategoryBudget
                    } else {
                        perCategoryBudget
                    }
                )
            }

            Category.entries.forEach { category ->
                val budget = budgets.getValue(category)
                val records = mutableListOf<Record>()
                val candidates = discovered.candidates
                    .filter { it.category == category }
                    .sortedWith(compareBy { sharePriority(it) })
                // The archive is created even when its category has no candidates, so a successful
                // call returns three archives, each holding at least a manifest.
                val archive = File(output, "TaldeVik-${folder.name}-${category.suffix}.zip")
                ZipOutputStream(archive.outputStream().buffered()).use { zip ->
                    val seen = mutableSetOf<String>()
                    candidates.forEachIndexed { index, candidate ->
                        val entry = safeEntry(candidate.entry)
                        // Checks run in order: once past the file-count limit a candidate is
                        // recorded as file-count-limit even if its name is also invalid or
                        // duplicated, so with maxFilesPerArchive 2 the third candidate always gets
                        // that reason.
                        records += when {
                            index >= limits.maxFilesPerArchive -> Record(
                                entry ?: "<invalid>",
                                candidate.origin,
                                "omitted",
                                0,
                                0,
                                "file-count-limit"
                            )
                            entry == null -> Record(
                                "<invalid>",
                                candidate.origin,
                                "omitted",
                                0,
                                0,
                                "unsafe-entry-name"
                            )
                            !seen.add(entry) -> Record(
                                entry,
                                candidate.origin,
                                "omitted",
                                0,
                                0,
                                "duplicate-entry"
                            )
                            else -> addCandidate(zip, candidate.copy(entry = entry), stage, budget, limits)
                        }
                        // Progress counts every candidate, omitted ones included, across all
                        // categories, so it reaches 1 only after the last category's loop.
                        processedItems += 1
                        onProgress?.invoke((processedItems.toFloat() / totalItems).coerceIn(0f, 1f))
                    }
                    // Activation state goes into the session archive only.
                    if (category == Category.SESSION) {
                        addTrustedActivation(context, folder, zip)?.let(records::add)
                    }
                    // An empty category is marked unavailable; the activation and discovery
                    // records are still added alongside.
                    if (candidates.isEmpty()) {
                        records += Record(
                            "",
                            category.suffix,
                            "unavailable",
                            0,
                            0,
                            "no-matching-artifacts"
                        )
                    }
                    // Discovery flags describe the whole collection, so they are repeated in every
                    // category's manifest.
                    if (discovered.truncated) {
                        records += Record("", "discovery", "truncated", 0, 0, "candidate-limit")
                    }
                    if (discovered.partial) {
                        records += Record("", "discovery", "truncated", 0, 0, "filesystem-error")
                    }
                    // The manifest is written last into the same zip so it lists every record
                    // produced above; budget.limit reports this category's share rather than the
                    // total.
                    addManifest(
                        zip,
                        folder.name,
                        category.suffix,
                        records,
                        limits,
                        budget.limit,
                        redactionLearningComplete
                    )
                }
                archives += archive
            }
            return archives
        } finally {
            diagnosticStage.close()
        }
    }

    fun createLegacy(
        context: Context,
        folder: File,
        onProgress: ((Float) -> Unit)? = null,
        outputDirectory: File = SessionLogShare.shareDir(context),
        limits: EnhancedShareLimits =
            EnhancedShareLimits(maxFilesPerArchive = 512),
    ): File? {
        // Same guard as create, but the result is null instead of an empty list.
        if (!folder.isDirectory || Files.isSymbolicLink(folder.toPath()) ||
            limits.maxFilesPerArchive < 1 || limits.maxBytesPerFile < 1 || limits.maxBytesTotal < 1
        ) {
            return null
        }
        // The output directory is wiped before discovery and deleted again when nothing is found,
        // so a null result leaves no directory behind.
        outputDirectory.deleteRecursively()
        outputDirectory.mkdirs()
        val redactionLearningComplete = LogRedactor.learnFromRuntime(LinuxRuntime.rootDir(context))
        // includeLegacy true restricts Battle.net to a fixed number of newest files per source.
        val discovered = collect(context, folder, limits.maxDiscoveredFiles, includeLegacy = true)
        // Line-prefix candidates are extractions from session.log; dropping them keeps only
        // whole-file copies in this single archive.
        val candidates = discovered.candidates
            .filter { it.linePrefix == null }
            .sortedWith(compareBy { sharePriority(it) })
        if (candidates.isEmpty()) {
            outputDirectory.deleteRecursively()
            return null
        }
        // The stage is leased only once there is something to copy.
        val diagnosticStage = acquireDiagnosticStage(context, outputDirectory.name)
        val stage = diagnosticStage.directory
        val records = mutableListOf<Record>()
        // One budget covers the whole archive, unlike the per-category split in create.
        val budget = Budget(limits.maxBytesTotal)
        // The archive path is returned even when individual files failed, since the manifest
        // records those failures.
        val output = File(outputDirectory, "TaldeVik-${folder.name}.zip")
        try {
            ZipOutputStream(output.outputStream().buffered()).use { zip ->
                val seen = mutableSetOf<String>()
                candidates.forEachIndexed { index, candidate ->
                    val entry = safeEntry(candidate.entry)
                    records += when {
                        index >= limits.maxFilesPerArchive -> Record(
                            entry ?: "<invalid>",
                            candidate.origin,
                            "omitted",
                            0,
                            0,
                            "file-count-limit"
                        )
                        entry == null -> Record(
                            "<invalid>",
                            candidate.origin,
                            "omitted",
                            0,
                            0,
                            "unsafe-entry-name"
                        )
                        !seen.add(entry) -> Record(
                            entry,
                            candidate.origin,
                            "omitted",
                            0,
                            0,
                            "duplicate-entry"
                        )
                        else -> addCandidate(zip, candidate.copy(entry = entry), stage, budget, limits)
                    }
                    // candidates.size is at least 1 here because an empty list returned earlier.
                    onProgress?.invoke((index + 1f) / candidates.size)
                }
                // With a single archive, activation state is added without any category check.
                addTrustedActivation(context, folder, zip)?.let(records::add)
                if (discovered.truncated) {
                    records += Record("", "discovery", "truncated", 0, 0, "candidate-limit")
                }
                if (discovered.partial) {
                    records += Record("", "discovery", "truncated", 0, 0, "filesystem-error")
                }
                // category "all" marks the single-archive form, and budget.limit equals
                // maxBytesTotal.
                addManifest(
                    zip,
                    folder.name,
                    "all",
                    records,
                    limits,
                    budget.limit,
                    redactionLearningComplete
                )
            }
        } finally {
            diagnosticStage.close()
        }
        return output
    }

    private fun addTrustedActivation(
        context: Context,
        folder: File,
        zip: ZipOutputStream,
    ): Record? {
        // No activation manifest means no entry and no record.
        val activation = EnhancedDiagnostics.manifest(context, folder) ?: return null
        // This JSON is written as is: it does not pass through LogRedactor or charge the byte
        // budget, and toString(2) indents by two spaces.
        val bytes = (activation.toString(2) + "\n").toByteArray(Charsets.UTF_8)
        val entry = "${folder.name}/enhanced-diagnostics.json"
        zip.putNextEntry(ZipEntry(entry))
        zip.write(bytes)
        zip.closeEntry()
        // Source and captured sizes are equal since the bytes are written unchanged.
        return Record(
            entry,
            "app-private-activation-state",
            "captured",
            bytes.size.toLong(),
            bytes.size.toLong()
        )
    }

    private fun addCandidate(
        zip: ZipOutputStream,
        candidate: Candidate,
        stage: File,
        budget: Budget,
        limits: EnhancedShareLimits,
    ): Record {
        // A spent budget omits the file before any source is opened.
        if (budget.remaining <= 0) {
            return Record(candidate.entry, candidate.origin, "omitted", 0, 0, "bundle-byte-limit")
        }
        // Checked before each snapshot so a deleted or read-only stage aborts the archive instead
        // of producing a run of per-file errors.
        if (!stage.isDirectory || !stage.canWrite()) {
            throw StageUnavailableException(IOException("staging path is not writable"))
        }
        // snapshot returns null when the path is not strictly inside its anchor or the source
        // cannot be opened as a regular single-link file, and that becomes an omitted record.
        val snapshot = try {
            // The staging limit is the smaller of the per-file cap and the budget left: with 1 MiB
            // per file and 300 KiB remaining, at most 300 KiB is staged.
            snapshot(candidate, stage, minOf(limits.maxBytesPerFile, budget.remaining))
        } catch (error: StageUnavailableException) {
            throw error
        } catch (error: Exception) {
            // A failure that coincides with the stage becoming unusable is promoted to
            // StageUnavailableException; otherwise only this file is reported as an error.
            if (!stage.isDirectory || !stage.canWrite()) {
                throw StageUnavailableException(error)
            }
            // SourceReadException is unwrapped so the manifest names the underlying error class.
            val cause = (error as? SourceReadException)?.cause ?: error
            return Record(
                candidate.entry,
                candidate.origin,
                "error",
                0,
                0,
                cause.javaClass.simpleName
            )
        }
            ?: return Record(
                candidate.entry,
                candidate.origin,
                "omitted",
                0,
                0,
                "unsafe-or-unavailable-source"
            )
        // For filtered candidates an empty snapshot means no line matched, so no entry is written;
        // a bounded scan reports truncated because the unscanned middle might have held matches.
        if (snapshot.file.length() == 0L && candidate.linePrefix != null) {
            snapshot.file.delete()
            return Record(
                candidate.entry,
                candidate.origin,
                if (snapshot.truncated) "truncated" else "unavailable",
                snapshot.sourceBytes,
                0,
                if (snapshot.truncated) "no-matching-lines-in-bounded-scan" else "no-matching-lines"
            )
        }
        return try {
            // The budget is charged with raw snapshot bytes before redaction can change the size,
            // matching the manifest's raw-input-snapshot-bytes basis.
            budget.remaining -= snapshot.file.length()
            zip.putNextEntry(ZipEntry(candidate.entry))
            // The writer is flushed but not closed, because closing it would close the zip stream
            // that later entries still need.
            val writer = zip.writer(Charsets.UTF_8).buffered()
            // The scrubber reads the staged copy, not the source, so redaction only ever sees the
            // bounded snapshot.
            LogRedactor.scrubForShare(snapshot.file, writer)
            writer.flush()
            zip.closeEntry()
            // capturedBytes is the staged size, measured before the finally block deletes the
            // snapshot.
            Record(
                candidate.entry,
                candidate.origin,
                if (snapshot.truncated) "truncated" else "captured",
                snapshot.sourceBytes,
                snapshot.file.length(),
                if (snapshot.truncated) "per-file-or-bundle-byte-limit" else null
            )
        } finally {
            // The staged copy is deleted whether or not writing succeeded, so this method leaves
            // no snapshot in the stage.
            snapshot.file.delete()
        }
    }

    private fun snapshot(candidate: Candidate, stage: File, limit: Long): Snapshot? {
        val anchor = candidate.anchor.toPath().toAbsolutePath().normalize()
        val file = candidate.file.toPath().toAbsolutePath().normalize()
        // The normalised file must be strictly below its anchor; equal paths, paths outside it, or
        // a limit below 1 give null before any temp file is created.
        if (!file.startsWith(anchor) || file == anchor || limit < 1) return null

        val output = try {
            // A temp file that cannot be created means the stage is unusable, not the source.
            File.createTempFile("diagnostic-", ".log", stage)
        } catch (error: Exception) {
            throw StageUnavailableException(error)
        }
        return try {
            // The relative path is opened one component at a time starting from the anchor.
            val relative = anchor.relativize(file)
            withSecureChannel(anchor, relative) { input ->
                val sourceBytes = try {
                    // The size is read once and used for the whole snapshot; bytes appended
                    // afterwards are not copied.
                    input.size()
                } catch (error: Exception) {
                    throw SourceReadException(error)
                }
                // Filtered candidates scan within TRACE_SCAN_BYTES and return early; the returned
                // flag says whether anything was left out.
                candidate.linePrefix?.let { prefix ->
                    return@withSecureChannel Snapshot(
                        output,
                        sourceBytes,
                        filterChannel(input, output, prefix, sourceBytes, TRACE_SCAN_BYTES, limit)
                    )
                }
                writeStage {
                    output.outputStream().channel.use { channel ->
                        if (sourceBytes <= limit) {
                            copy(input, channel, 0, sourceBytes)
                        } else {
                            // Keep complete lines from the start and the end around a marker
                            val marker = "\n<diagnostic file truncated: beginning and tail retained>\n".toByteArray()
                            // If the limit is smaller than the marker, remaining is 0, no head is
                            // copied, only the first limit bytes of the marker are written, and
                            // the tail gets nothing.
                            val remaining = (limit - marker.size).coerceAtLeast(0)
                            copyCompleteHead(input, channel, remaining / 2)
                            // The marker is clipped to what the limit still allows, so the
                            // snapshot never exceeds limit bytes.
                            channel.write(
                                ByteBuffer.wrap(
                                    marker,
                                    0,
                                    minOf(marker.size.toLong(), limit - channel.position()).toInt()
                                )
                            )
                            // Bytes the head gave up when trimming back to a line break are left
                            // for the tail, so the tail may take more than half.
                            copyCompleteTail(
                                input,
                                channel,
                                sourceBytes,
                                (limit - channel.position()).coerceAtLeast(0)
                            )
                        }
                        // Flushes staged content to the device before the channel closes; a
                        // failure here counts as a stage failure through writeStage.
                        channel.force(false)
                    }
                }
                // truncated is decided by the source size alone, not by what the trimming removed.
                Snapshot(output, sourceBytes, sourceBytes > limit)
            } ?: run {
                output.delete()
                null
            }
        } catch (error: Exception) {
            // Existence is checked before deleting: a temp file that had already vanished means
            // the stage itself is broken.
            val outputExisted = output.exists()
            output.delete()
            if (error is StageUnavailableException) throw error
            // With the stage intact, a SourceReadException or other failure propagates unchanged
            // and addCandidate records it for this file only.
            if (!stage.isDirectory || !stage.canWrite() || !outputExisted) {
                throw StageUnavailableException(error)
            }
            throw error
        }
    }

    // Copies only the lines starting with the prefix; large sources are scanned at head and tail only
    private fun filterChannel(
        channel: SeekableByteChannel,
        target: File,
        prefix: String,
        sourceSize: Long,
        scanLimit: Long,
        outputLimit: Long,
    ): Boolean {
        // needle is compared byte for byte against the start of each line, so a match needs the
        // UTF-8 prefix at offset 0.
        val needle = prefix.toByteArray(Charsets.UTF_8)
        var written = 0L
        // Scanning only part of a larger source already counts as truncated, whether or not
        // matching lines were lost.
        var truncated = sourceSize > scanLimit
        writeStage {
            target.outputStream().buffered().use { output ->
                fun emit(line: ByteArray) {
                    // Non-matching lines are dropped; a matching line is written with its newline
                    // only if it fits within outputLimit, otherwise it is skipped and the result
                    // marked truncated, while later shorter lines may still fit.
                    if (line.size < needle.size || !needle.indices.all { line[it] == needle[it] }) return
                    if (written + line.size + 1 <= outputLimit) {
                        output.write(line)
                        output.write('\n'.code)
                        written += line.size + 1
                    } else {
                        truncated = true
                    }
                }

                fun scanLines(
                    start: Long,
                    count: Long,
                    partialFirst: Boolean,
                ) {
                    try {
                        // Each scan repositions the shared channel, because the head and tail
                        // windows are read separately through fresh buffered streams.
                        channel.position(start)
                    } catch (error: Exception) {
                        throw SourceReadException(error)
                    }
                    val input = BufferedInputStream(
                        Channels.newInputStream(channel),
                        COPY_BUFFER_BYTES
                    )
                    // line buffers the current line; oversized marks a line that outgrew
                    // COPY_BUFFER_BYTES, whose bytes are then dropped and which is never emitted.
                    val line = ByteArrayOutputStream(1024)
                    var oversized = false
                    // The tail window usually starts mid-line, so its first line's bytes are not
                    // buffered until the first newline is reached.
                    var ignorePartialFirst = partialFirst
                    // finish clears all per-line state, so the partial and oversized handling
                    // apply to one line only.
                    fun finish() {
                        val bytes = line.toByteArray()
                        if (!ignorePartialFirst && !oversized) emit(bytes)
                        line.reset()
                        oversized = false
                        ignorePartialFirst = false
                    }
                    var sourceOffset = start
                    // Reading stops after count bytes or at end of file; the buffered stream may
                    // read ahead past the window, but sourceOffset counts only consumed bytes.
                    while (sourceOffset < start + count) {
                        val byte = try {
                            input.read()
                        } catch (error: Exception) {
                            throw SourceReadException(error)
                        }
                        if (byte < 0) break
                        sourceOffset += 1
                        if (byte == '\n'.code) {
                            finish()
                        } else if (!oversized && !ignorePartialFirst) {
                            // At 65,536 buffered bytes the next non-newline byte marks the line
                            // oversized.
                            if (line.size() >= COPY_BUFFER_BYTES) {
                                oversized = true
                                line.reset()
                            } else {
                                line.write(byte)
                            }
                        }
                    }
                    // An unterminated last line is emitted only when the scan reached the end of
                    // the source; a line cut off by the end of the head window is discarded.
                    if (start + (sourceOffset - start) >= sourceSize &&
                        (line.size() > 0 || oversized)
                    ) {
                        finish()
                    }
                }

                // Example: a 40 MiB source with a 16 MiB scan limit is read from 0 for 8 MiB and
                // from 32 MiB for 8 MiB; a 10 MiB source is read whole and marked truncated only
                // if the output overflows.
                if (sourceSize > scanLimit) {
                    val headBytes = scanLimit / 2
                    val tailBytes = scanLimit - headBytes
                    scanLines(0, headBytes, partialFirst = false)
                    scanLines((sourceSize - tailBytes).coerceAtLeast(0), tailBytes, partialFirst = true)
                } else {
                    scanLines(0, sourceSize, partialFirst = false)
                }
            }
        }
        return truncated
    }

    private fun <T> withSecureChannel(
        anchor: Path,
        relativeFile: Path,
        block: (SeekableByteChannel) -> T?,
    ): T? {
        // A test opener installed on this thread replaces the descriptor walk entirely.
        sourceOpenerOverride.get()?.let { opener ->
            return opener.withChannel(anchor, relativeFile, block)
        }
        return withAndroidSecureChannel(anchor, relativeFile, block)
    }

    // Walks the path one directory descriptor at a time without following links
    private fun <T> withAndroidSecureChannel(
        anchor: Path,
        relativeFile: Path,
        block: (SeekableByteChannel) -> T?,
    ): T? {
        // Directory descriptors stay open to the end because each child is resolved through its
        // parent's /proc/self/fd entry.
        val openedDirectories = mutableListOf<ParcelFileDescriptor>()
        var blockStarted = false
        try {
            val components = relativeFile.map { it.toString() }
            // An empty relative path would name the anchor itself, which is never read as a
            // source.
            if (components.isEmpty()) return null
            // The anchor is opened with the same flags as every other component, so a link in its
            // final component is refused.
            openedDirectories += openDirectoryDescriptor(anchor.toString()) ?: return null
            // Each intermediate component is opened inside the previous directory and must itself
            // be a directory; a missing, linked or non-directory component returns null.
            components.dropLast(1).forEach { component ->
                openedDirectories += openDirectoryDescriptor(
                    openedDirectories.last().procChild(component)
                ) ?: return null
            }
            // The file is opened with O_NOFOLLOW as well, so a link in the final position fails
            // the open instead of being followed.
            val descriptor = openDescriptor(openedDirectories.last().procChild(components.last())) ?: return null
            try {
                val stat = Os.fstat(descriptor)
                // Only regular files with exactly one link are read; devices, pipes, directories
                // and hard-linked files give null.
                if (!OsConstants.S_ISREG(stat.st_mode) || stat.st_nlink != 1L) {
                    return null
                }
                return FileInputStream(descriptor).use { input ->
                    blockStarted = true
                    block(input.channel)
                }
            } finally {
                // The stream may already have closed this descriptor, so a failing close is
                // ignored.
                runCatching { Os.close(descriptor) }
            }
        } catch (error: Exception) {
            // Errors before the source reached the block leave it unavailable
            if (blockStarted) throw error
            return null
        } finally {
            // Closed in reverse order of opening, with close failures ignored so none of them
            // replaces the result.
            openedDirectories.asReversed().forEach { directory ->
                runCatching { directory.close() }
            }
        }
    }

    /**
     * O_NONBLOCK keeps the open from waiting on a FIFO before fstat can reject it, O_CLOEXEC keeps
     * the descriptor out of child processes, and any failure gives null.
     */
    private fun openDescriptor(path: String): FileDescriptor? =
        runCatching {
            Os.open(
                path,
                OsConstants.O_RDONLY or OsConstants.O_CLOEXEC or
                    OsConstants.O_NOFOLLOW or OsConstants.O_NONBLOCK,
                0
            )
        }.getOrNull()

    /**
     * Opens the path, checks its type with fstat and returns a duplicate wrapped as
     * ParcelFileDescriptor, always closing the raw descriptor; non-directories give null.
     */
    private fun openDirectoryDescriptor(path: String): ParcelFileDescriptor? {
        val descriptor = openDescriptor(path) ?: return null
        return try {
            if (!OsConstants.S_ISDIR(Os.fstat(descriptor).st_mode)) {
                null
            } else {
                ParcelFileDescriptor.dup(descriptor)
            }
        } finally {
            runCatching { Os.close(descriptor) }
        }
    }

    /**
     * The child is looked up inside the already-opened directory through this process's descriptor
     * entry rather than by resolving the full path again.
     */
    private fun ParcelFileDescriptor.procChild(component: String): String =
        "/proc/self/fd/$fd/$component"

    /**
     * Copies up to count bytes from start; a source that ends early stops the copy without error,
     * so the result can be shorter. Read errors become SourceReadException and write errors
     * StageUnavailableException.
     */
    private fun copy(
        input: SeekableByteChannel,
        output: FileChannel,
        start: Long,
        count: Long,
    ) {
        try {
            input.position(start)
        } catch (error: Exception) {
            throw SourceReadException(error)
        }
        val buffer = ByteBuffer.allocate(COPY_BUFFER_BYTES)
        var remaining = count
        while (remaining > 0) {
            buffer.clear()
            // The buffer limit keeps a read from passing count.
            buffer.limit(minOf(buffer.capacity().toLong(), remaining).toInt())
            val read = try {
                input.read(buffer)
            } catch (error: Exception) {
                throw SourceReadException(error)
            }
            if (read < 0) break
            buffer.flip()
            // A channel write may take fewer bytes than offered, so writing loops until the buffer
            // is drained.
            while (buffer.hasRemaining()) {
                writeStage { output.write(buffer) }
            }
            remaining -= read
        }
    }

    // Copies the head, then cuts it back to the last complete line
    private fun copyCompleteHead(
        input: SeekableByteChannel,
        output: FileChannel,
        limit: Long,
    ) {
        if (limit <= 0) return
        // Assumes output is empty and at position 0, so output.position() afterwards equals the
        // number of bytes copied.
        copy(input, output, 0, limit)
        val totalBytes = output.position()
        // The same source range is read again to find line breaks rather than reading back the
        // staged copy.
        try {
            input.position(0)
        } catch (error: Exception) {
            throw SourceReadException(error)
        }
        val buffer = ByteBuffer.allocate(COPY_BUFFER_BYTES)
        var consumed = 0L
        var lastCompleteLine = 0L
        while (consumed < totalBytes) {
            buffer.clear()
            buffer.limit(minOf(buffer.capacity().toLong(), totalBytes - consumed).toInt())
            val read = try {
                input.read(buffer)
            } catch (error: Exception) {
                throw SourceReadException(error)
            }
            if (read < 0) break
            buffer.flip()
            for (index in 0 until read) {
                // Example: in a 100-byte head whose last newline is at index 79, lastCompleteLine
                // becomes 80 and the output is cut to 80 bytes; with no newline at all the head is
                // cut to nothing.
                if (buffer.get(index) == '\n'.code.toByte()) {
                    lastCompleteLine = consumed + index + 1
                }
            }
            consumed += read
        }
        writeStage { output.truncate(lastCompleteLine) }
        // The position moves to the new end so the marker is written right after the last kept
        // line.
        writeStage { output.position(lastCompleteLine) }
    }

    // Copies the tail, starting after the first line break inside it
    private fun copyCompleteTail(
        input: SeekableByteChannel,
        output: FileChannel,
        sourceSize: Long,
        limit: Long,
    ) {
        if (limit <= 0 || sourceSize <= 0) return
        // The window starts limit bytes before the end; when that is offset 0 the whole source
        // fits and no partial line is skipped.
        var start = (sourceSize - limit).coerceAtLeast(0)
        if (start > 0) {
            try {
                input.position(start)
            } catch (error: Exception) {
                throw SourceReadException(error)
            }
            val stream = BufferedInputStream(
                Channels.newInputStream(input),
                COPY_BUFFER_BYTES
            )
            // Bytes up to and including the first newline are skipped so the tail starts on a line
            // boundary; if no newline comes before the end, nothing is copied.
            while (start < sourceSize) {
                val byte = try {
                    stream.read()
                } catch (error: Exception) {
                    throw SourceReadException(error)
                }
                if (byte < 0) return
                start += 1
                if (byte == 
                    '\n'.code
                ) {
                    break
                }
            }
        }
        // Example: for a 1000-byte source, limit 300 and a newline at offset 720, copying starts
        // at 721 and takes 279 bytes.
        copy(input, output, start, minOf(sourceSize - start, limit))
    }

    private fun <T> readSource(block: () -> T): T {
        try {
            return block()
        } catch (error: Exception) {
            throw SourceReadException(error)
        }
    }

    /**
     * Source and stage errors pass through unchanged, and anything else raised while writing to
     * the stage becomes StageUnavailableException, which aborts the archive.
     */
    private inline fun <T> writeStage(block: () -> T): T =
        try {
            block()
        } catch (error: SourceReadException) {
            throw error
        } catch (error: StageUnavailableException) {
            throw error
        } catch (error: Exception) {
            throw StageUnavailableException(error)
        }

    private fun addManifest(
        zip: ZipOutputStream,
        sessionId: String,
        category: String,
        records: List<Record>,
        limits: EnhancedShareLimits,
        categoryBudget: Long,
        redactionLearningComplete: Boolean,
    ) {
        val array = JSONArray()
        // partition keeps order within each group, so discovery records come first and are kept
        // ahead of file records when the cap applies.
        records
            .partition { it.origin == "discovery" }
            .let { it.first + it.second }
            .take(MAX_MANIFEST_RECORDS)
            .forEach { record ->
                array.put(
                    JSONObject().apply {
                        put("entry", record.entry)
                        put("origin", record.origin)
                        put("status", record.status)
                        put("sourceBytes", record.sourceBytes)
                        put("capturedBytes", record.capturedBytes)
                        record.reason?.let { put("reason", it) }
                    }
                )
            }
        // Example: 600 records keep the first 512 and add one row reporting "88 additional
        // records".
        if (records.size > MAX_MANIFEST_RECORDS) {
            array.put(
                JSONObject().apply {
                    put("entry", "")
                    put("origin", "manifest")
                    put("status", "omitted")
                    put("reason", "${records.size - MAX_MANIFEST_RECORDS} additional records")
                }
            )
        }
        val json = JSONObject().apply {
            put("schema", 1)
            put("sessionId", sessionId)
            put("category", category)
            put("generatedAtMillis", System.currentTimeMillis())
            put(
                "redactionLearning",
                if (redactionLearningComplete) "complete" else "incomplete"
            )
            put(
                "limits",
                JSONObject().apply {
                    put("maxFilesPerArchive", limits.maxFilesPerArchive)
                    put("maxDiscoveredFiles", limits.maxDiscoveredFiles)
                    put("maxBytesPerFile", limits.maxBytesPerFile)
                    // States that budgets count raw snapshot bytes, not the size after redaction.
                    put("budgetBasis", "raw-input-snapshot-bytes")
                    put("maxRawInputBytesTotal", limits.maxBytesTotal)
                    put("categoryRawInputBudgetBytes", categoryBudget)
                }
            )
            put("entries", array)
        }
        zip.putNextEntry(ZipEntry("diagnostics-manifest.json"))
        zip.write((json.toString(2) + "\n").toByteArray())
        zip.closeEntry()
    }

    private fun collect(
        context: Context,
        folder: File,
        maxFiles: Int,
        includeLegacy: Boolean,
    ): CollectionResult {
        // Keyed by sanitised entry so the first candidate for a name wins; later sources that map
        // to the same name are dropped without being counted.
        val candidates = LinkedHashMap<String, Candidate>()
        val counts = HashMap<Category, Int>()
        // Each category may hold a third of maxFiles, at least one: maxFiles 100 allows 33 per
        // category.
        val perCategory = (maxFiles / Category.entries.size).coerceAtLeast(1)
        var truncated = false
        var partial = false

        fun add(
            file: File,
            root: File,
            entry: String,
            origin: String,
            category: Category? = null,
            linePrefix: String? = null,
        ) {
            // Names safeEntry rejects are skipped without raising the truncation flag.
            val safeEntry = safeEntry(entry) ?: return
            // Without an explicit category the entry is classified with the session folder prefix
            // removed.
            val selectedCategory = category ?: categoryOf(entry.removePrefix("${folder.name}/"))
            // Hitting either the overall or the per-category cap drops the candidate and sets
            // truncated.
            if (
                candidates.size >= maxFiles ||
                (counts[selectedCategory] ?: 0) >= perCategory
            ) {
                truncated = true
                return
            }
            val anchor = anchorFor(context, root)
            if (candidates.putIfAbsent(
                    safeEntry,
                    Candidate(file, anchor, safeEntry, origin, selectedCategory, linePrefix)
                ) == null
            ) {
                counts[selectedCategory] = (counts[selectedCategory] ?: 0) + 1
            }
        }

        fun addRecentLogs(
            root: File,
            prefix: String,
            origin: String,
        ) {
            // The walk is bounded by the remaining count, and only recent .log files are kept,
            // named by their path relative to root under prefix.
            val scan = walk(root, remaining(maxFiles, candidates.size))
            truncated = truncated || scan.truncated
            partial = partial || scan.partial
            val rootPath = root.toPath().toAbsolutePath().normalize()
            scan.files
                .asSequence()
                .filter { recent(it) && it.name.endsWith(".log", ignoreCase = true) }
                .forEach { file ->
                    val relative = rootPath.relativize(file.toPath().toAbsolutePath().normalize())
                    add(file, root, "$prefix/${relative.joinToString("/")}", origin)
                }
        }

        // Critical files are added first so they claim their names and category slots before the
        // general session walk, which later finds them as duplicates.
        CRITICAL_SESSION_FILES.forEach { name ->
            val file = File(folder, name)
            if (file.exists()) {
                add(file, folder, "${folder.name}/$name", "session-critical")
            }
        }
        // session.log yields three extra candidates reading the same file, each keeping only lines
        // with its own prefix; their categories are fixed rather than derived from the name.
        File(folder, "session.log").takeIf(File::exists)?.let { session ->
            add(
                session,
                folder,
                "${folder.name}/graphics/frame-trace.log",
                "guest-frame-trace",
                Category.GRAPHICS,
                "TALDEVIK_FRAME_TRACE "
            )
            add(
                session,
                folder,
                "${folder.name}/graphics/process-trace.log",
                "guest-process-trace",
                Category.GRAPHICS,
                "TALDEVIK_PROCESS_TRACE "
            )
            add(
                session,
                folder,
                "${folder.name}/games/game-lifecycle.log",
                "guest-game-lifecycle",
                Category.GAMES,
                "TALDEVIK_DIAGNOSTICS event=game_"
            )
        }

        val logRoot = LinuxRuntime.logDir(context)
        // Only direct children of stores and tools, recent ones newest first, up to the remaining
        // count.
        listOf("stores", "tools").forEach { directory ->
            val root = File(logRoot, directory)
            val scan = directFiles(root, STORE_LOG_SCAN)
            truncated = truncated || scan.truncated
            partial = partial || scan.partial
            scan.files
                .filter(::recent)
                .sortedByDescending(File::lastModified)
                .take(remaining(maxFiles, candidates.size))
                .forEach { add(it, root, "$directory/${it.name}", directory) }
        }

        // The legacy path picks a fixed number of newest Battle.net logs; otherwise each labelled
        // Battle.net root is walked recursively.
        if (includeLegacy) {
            val legacy = legacyBattleNet(context)
            truncated = truncated || legacy.truncated
            partial = partial || legacy.partial
            legacy.sources.forEach { source ->
                add(source.file, source.root, source.entry, "battlenet")
            }
        } else {
            battleNetRoots(context).forEach { (label, root) ->
                addRecentLogs(root, "battlenet/$label", "battlenet")
            }
        }

        // Every file under the session folder except enhanced-diagnostics.json, which
        // addTrustedActivation writes from app state instead.
        val sessionFiles = walk(folder, remaining(maxFiles, candidates.size))
        truncated = truncated || sessionFiles.truncated
        partial = partial || sessionFiles.partial
        sessionFiles.files.forEach { file ->
            val relative = folder.toPath().toAbsolutePath().normalize()
                .relativize(file.toPath().toAbsolutePath().normalize())
                .joinToString("/")
            if (relative != "enhanced-diagnostics.json") {
                add(file, folder, "${folder.name}/$relative", "session")
            }
        }

        // Anti-cheat roots are collected after the session files, but sharePriority moves them
        // ahead when archives are written.
        val antiCheat = antiCheatRoots(context)
        partial = partial || antiCheat.partial
        antiCheat.roots.forEach { (entry, root) ->
            addRecentLogs(root, "anticheat/$entry", "anticheat")
        }

        // Live Steam logs are taken only for the currently active session and only when the folder
        // has no steam directory of its own.
        if (SessionPaths.current()?.canonicalFile == folder.canonicalFile &&
            !File(folder, "steam").exists()
        ) {
            val steamRoot = File(SessionPrefs.activeSteamRoot(context), "logs")
            val scan = directFiles(steamRoot, remaining(maxFiles, candidates.size))
            truncated = truncated || scan.truncated
            partial = partial || scan.partial
            // Each file is placed under the session's steam directory with the name it has in the
            // live logs.
            scan.files.forEach { file ->
                add(
                    file,
                    steamRoot,
                    "${folder.name}/steam/${file.name}",
                    "live-steam"
                )
            }
        }
        return CollectionResult(candidates.values.toList(), truncated, partial)
    }

    /**
     * Lower values sort first: critical session files, then session files classified as games,
     * then anti-cheat logs, then everything else.
     */
    private fun sharePriority(candidate: Candidate): Int =
        when {
            candidate.origin == "session-critical" -> 0
            candidate.origin == "session" && candidate.category == Category.GAMES -> 1
            candidate.origin == "anticheat" -> 2
            else -> 3
        }

    /**
     * Example: maxFiles 100 with 40 found gives 61; with 101 or more found it gives 0, which makes
     * walk and directFiles return nothing.
     */
    private fun remaining(maxFiles: Int, found: Int): Int =
        (maxFiles - found + 1).coerceAtLeast(0)

    private fun walk(root: File, limit: Int): ScanResult {
        // A non-positive limit or a missing or linked root returns an empty result with no flags
        // set.
        if (limit <= 0 || !root.isDirectory || Files.isSymbolicLink(root.toPath())) {
            return ScanResult(emptyList(), false, false)
        }
        val files = ArrayList<File>(limit)
        val truncated = BooleanArray(1)
        val partial = BooleanArray(1)
        val visits = IntArray(1)
        val path = root.toPath()
        // Directories and files both count as visits, up to four per wanted file and never more
        // than 4096; maxOf keeps limit when limit * 4 overflows. Example: limit 10 allows 40
        // visits, while limit 2000 is held to 4096.
        val maxVisits = minOf(maxOf(limit * 4, limit), MAX_DISCOVERY_VISITS)
        try {
            Files.walkFileTree(
                path,
                object : FileVisitor<Path> {
                    override fun preVisitDirectory(
                        directory: Path,
                        attributes: BasicFileAttributes,
                    ): FileVisitResult {
                        if (visits[0] >= maxVisits) {
                            truncated[0] = true
                            return FileVisitResult.TERMINATE
                        }
                        visits[0] += 1
                        return FileVisitResult.CONTINUE
                    }
                    override fun visitFile(
                        file: Path,
                        attributes: BasicFileAttributes,
                    ): FileVisitResult {
                        if (visits[0] >= maxVisits) {
                            truncated[0] = true
                            return FileVisitResult.TERMINATE
                        }
                        visits[0] += 1
                        // Only regular non-link files count toward the limit; reaching it stops
                        // the walk and marks it truncated even if no further file existed.
                        if (attributes.isRegularFile && !Files.isSymbolicLink(file)) {
                            files += file.toFile()
                            if (files.size >= limit) {
                                truncated[0] = true
                                return FileVisitResult.TERMINATE
                            }
                        }
                        return FileVisitResult.CONTINUE
                    }
                    // An unreadable entry marks the result partial while the walk continues.
                    override fun visitFileFailed(file: Path, error: IOException): FileVisitResult {
                        partial[0] = true
                        return FileVisitResult.CONTINUE
                    }
                    override fun postVisitDirectory(directory: Path, error: IOException?) =
                        FileVisitResult.CONTINUE
                }
            )
        } catch (_: Exception) {
            // A failure of the walk itself keeps the files found so far and marks the result
            // partial.
            partial[0] = true
        }
        return ScanResult(files, truncated[0], partial[0])
    }

    private fun directFiles(root: File, limit: Int): ScanResult {
        if (limit <= 0 || !root.isDirectory || Files.isSymbolicLink(root.toPath())) {
            return ScanResult(emptyList(), false, false)
        }
        val files = ArrayList<File>(limit)
        var truncated = false
        // partial starts true and is cleared only once the listing completes, so any exception
        // leaves it set.
        var partial = true
        try {
            Files.newDirectoryStream(root.toPath()).use { entries ->
                val iterator = entries.iterator()
                // Only direct children are listed, stopping at limit; truncated means entries
                // remained unread.
                while (iterator.hasNext() && files.size < limit) {
                    val entry = iterator.next()
                    if (Files.isRegularFile(entry, LinkOption.NOFOLLOW_LINKS) ||
                        Files.isSymbolicLink(entry)
                    ) {
                        files += entry.toFile()
                    }
                }
                truncated = iterator.hasNext()
            }
            partial = false
        } catch (_: Exception) {
            partial = true
        }
        return ScanResult(files, truncated, partial)
    }

    private fun antiCheatRoots(context: Context): AntiCheatRoots {
        val seen = mutableSetOf<String>()
        var partial = false
        // A failure listing compatdata directories yields no roots and a partial result.
        val compatDirs = runCatching { Library.compatdataDirs(context) }.getOrElse {
            partial = true
            emptyList()
        }
        val roots = buildList {
            // index is the position of the compatdata directory and becomes the library number in
            // the label, counting from 1.
            compatDirs.forEachIndexed { index, compatData ->
                val children = compatData.listFiles() ?: run {
                    partial = true
                    emptyArray()
                }
                children.forEach { directory ->
                    if (Files.isSymbolicLink(directory.toPath())) return@forEach
                    // Only children named by a Steam app id in signed or unsigned form are
                    // considered, and the id is used in unsigned form.
                    val appId = steamAppId(directory.name) ?: return@forEach
                    val source = File(directory, EAC_LOG_DIR)
                    // Attributes are read without following links, so a linked log directory does
                    // not count as a directory; a missing one is normal and does not mark partial.
                    val isDirectory = try {
                        Files.readAttributes(
                            source.toPath(),
                            BasicFileAttributes::class.java,
                            LinkOption.NOFOLLOW_LINKS
                        ).isDirectory
                    } catch (_: NoSuchFileException) {
                        false
                    } catch (_: Exception) {
                        partial = true
                        false
                    }
                    if (!isDirectory) return@forEach
                    val preferredLabel = "$appId/library${index + 1}"
                    // Example: directories "-1" and "4294967295" in the first library both map to
                    // 4294967295/library1; the second becomes 4294967295/library1-4294967295, and
                    // any further clash marks the result partial.
                    val label = when {
                        seen.add(preferredLabel) -> preferredLabel
                        else -> "$preferredLabel-${directory.name}".takeIf(seen::add)
                    }
                    if (label != null) add(label to source) else partial = true
                }
            }
        }
        return AntiCheatRoots(roots, partial)
    }

    // Accepts signed or unsigned 32-bit ids and returns the unsigned form
    private fun steamAppId(name: String): String? {
        if (!SIGNED_APP_ID.matches(name)) return null
        val signed = name.toLongOrNull() ?: return null
        // Example: "-1" gives 4294967295, "-2147483648" gives 2147483648, and "4294967296" is out
        // of range and gives null.
        if (signed !in Int.MIN_VALUE..UInt.MAX_VALUE.toLong()) return null
        return signed.toInt().toUInt().toString()
    }

    /**
     * Each label becomes the component after battlenet/ in the entry names of the logs found under
     * that root.
     */
    private fun battleNetRoots(context: Context): List<Pair<String, File>> {
        val prefix = File(BattleNet.prefix(context), "")
        val programData = File(prefix, "ProgramData/Battle.net")
        return listOf(
            "taldevik" to File(LinuxRuntime.rootDir(context), "root/.cache/taldevik/battlenet"),
            "client" to File(prefix, "users/steamuser/AppData/Local/Battle.net/Logs"),
            "agent" to File(programData, "Agent"),
            "setup" to File(programData, "Setup")
        )
    }

    private fun legacyBattleNet(context: Context): LegacyDiscovery {
        val prefix = File(BattleNet.prefix(context), "")
        val programData = File(prefix, "ProgramData/Battle.net")
        val agent = File(programData, "Agent")
        val setup = File(programData, "Setup")
        val agentVersions = childDirectories(agent, "Agent.")
        val setupVersions = childDirectories(setup, "")
        // Each source keeps only its newest files: 2 named files from the taldevik runtime cache,
        // 6 client logs, 10 agent logs across the base and versioned Logs directories, and 3 setup
        // logs.
        val sources = listOf(
            legacyNewest(
                "taldevik",
                listOf(File(LinuxRuntime.rootDir(context), "root/.cache/taldevik/battlenet")),
                2,
                setOf("battlenet.log", "spawned.log"),
                versioned = false
            ),
            legacyNewest("client", listOf(File(prefix, "users/steamuser/AppData/Local/Battle.net/Logs")), 6, null, false),
            legacyNewest("agent", listOf(File(agent, "Logs")) + agentVersions.files.map { File(it, "Logs") }, 10, null, true),
            legacyNewest("setup", setupVersions.files.map { File(it, "Logs") }, 3, null, true)
        )
        // Truncation is reported if any listing was cut short or any source had more files than it
        // kept.
        return LegacyDiscovery(
            sources.flatMap(LegacyDiscovery::sources),
            sources.any(LegacyDiscovery::truncated) ||
                agentVersions.truncated ||
                setupVersions.truncated,
            sources.any(LegacyDiscovery::partial) ||
                agentVersions.partial ||
                setupVersions.partial
        )
    }

    private fun legacyNewest(
        folder: String,
        roots: List<File>,
        count: Int,
        names: Set<String>?,
        versioned: Boolean,
    ): LegacyDiscovery {
        val files = mutableListOf<Pair<File, File>>()
        var truncated = false
        var partial = false
        roots.forEach { root ->
            val scan = directFiles(root, MAX_BATTLENET_SCAN)
            truncated = truncated || scan.truncated
            partial = partial || scan.partial
            files += scan.files
                .filter {
                    // Files must be recent, end in lower-case .log and be no larger than 8 MiB.
                    recent(it) &&
                        it.name.endsWith(".log") &&
                        it.length() <= LEGACY_LOG_MAX_BYTES
                }
                .filter { names == null || it.name in names }
                .map { it to root }
        }
        // Ordering is newest first across all roots, so a versioned Logs directory can displace
        // files from the base one.
        val ordered = files.sortedByDescending { it.first.lastModified() }
        val selected = ordered.take(count)
        return LegacyDiscovery(
            selected.map { (file, root) ->
                val suffix = if (versioned) {
                    "${file.parentFile?.parentFile?.name}/${file.name}"
                } else {
                    file.name
                }
                // Versioned entries include the directory two levels up:
                // agent/Agent.123/Logs/x.log becomes battlenet/agent/Agent.123/x.log, and a file
                // in the base agent Logs gets Agent there.
                LegacySource(file, root, "battlenet/$folder/$suffix")
            },
            truncated || ordered.size > count,
            partial
        )
    }

    /**
     * Lists up to 64 direct child directories whose names start with prefix, skipping links;
     * partial stays set unless the listing finishes.
     */
    private fun childDirectories(root: File, prefix: String): ScanResult {
        if (!root.isDirectory || Files.isSymbolicLink(root.toPath())) {
            return ScanResult(emptyList(), false, false)
        }
        val directories = mutableListOf<File>()
        var truncated = false
        var partial = true
        try {
            Files.newDirectoryStream(root.toPath()).use { entries ->
                val iterator = entries.iterator()
                while (iterator.hasNext() && directories.size < MAX_BATTLENET_DIRECTORIES) {
                    val entry = iterator.next()
                    if (entry.fileName.toString().startsWith(prefix) &&
                        Files.isDirectory(entry, LinkOption.NOFOLLOW_LINKS) &&
                        !Files.isSymbolicLink(entry)
                    ) {
                        directories += entry.toFile()
                    }
                }
                truncated = iterator.hasNext()
            }
            partial = false
        } catch (_: Exception) {
            partial = true
        }
        return ScanResult(directories, truncated, partial)
    }

    /**
     * One week back from now; a missing file reports lastModified 0 and is never recent.
     */
    private fun recent(file: File): Boolean =
        file.lastModified() >= System.currentTimeMillis() - RECENT_MILLIS

    /**
     * Roots inside the app's files or cache directory are anchored there, so the descriptor walk
     * checks every component below it; other roots are anchored at their parent, or at themselves
     * when they have none.
     */
    private fun anchorFor(context: Context, root: File): File {
        val path = root.toPath().toAbsolutePath().normalize()
        return listOf(context.filesDir, context.cacheDir).firstOrNull { anchor ->
            path.startsWith(anchor.toPath().toAbsolutePath().normalize())
        } ?: root.parentFile ?: root
    }

    private fun safeEntry(name: String): String? {
        // Any control character or DEL rejects the whole name.
        if (name.any { it.code < 0x20 || it == '\u007F' }) return null
        val trimmed = name.replace('\\', '/').trimStart(*charArrayOf())
        val components = trimmed.split(*charArrayOf())
        if (trimmed.isEmpty()) return null
        // Any component that is empty, "." or ".." rejects the name.
        if (components.any { it.isEmpty() || it == "." || it == ".." }) return null
        // The second component under anticheat is kept when it is a numeric app id; every other
        // component goes through safeComponent. collect and the archive writers both apply this,
        // and known components come out unchanged both times.
        return components.mapIndexed { index, component ->
            if (index == 1 && components[0] == "anticheat" && APP_ID.matches(component)) {
                component
            } else {
                safeComponent(component)
            }
        }.joinToString("/")
    }

    // Unknown names are replaced by a short hash so no user data leaks into entry names
    private fun safeComponent(value: String): String {
        // Known names and patterns are kept verbatim so common log names stay readable in the
        // archive.
        if (value in KNOWN_COMPONENTS || KNOWN_COMPONENT_PATTERNS.any { it.matches(value) }) {
            return value
        }
        val suffix = SAFE_SUFFIX.find(value)?.value.orEmpty().lowercase(Locale.US)
        // Other names are replaced by entry- followed by text built from the first 8 bytes of the
        // SHA-256 digest of the name, plus the suffix.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .take(8)
            .joinToString("") { String.format(Locale.US, "", it.toInt() and 0xff) }
        return "entry-$digest$suffix"
    }

    /**
     * Games checks run first, so an entry matching both lists is GAMES; matching uses the
     * lower-cased name by prefix, by substring and by GAME_LOG on the last component, and anything
     * unmatched is SESSION.
     */
    private fun categoryOf(entry: String): Category {
        val normalized = entry.lowercase(Locale.US)
        return when {
            normalized.startsWith("battlenet/") ||
                normalized.startsWith("anticheat/") ||
                normalized.startsWith("stores/") ||
                normalized.startsWith("tools/") ||
                normalized.startsWith("") ||
                normalized.contains("taldevik-esync/") ||
                normalized.substringAfterLast('/').matches(GAME_LOG) ||
                listOf("proton", "wine", "", "", "battle.net", "game-debug", "bionic")
                    .any { it in normalized } -> Category.GAMES
            listOf("wayland", "gamescope", "xwayland", "vulkan", "gpu", "mesa", "", "", "", "compositor", "frame-trace")
                .any { it in normalized } -> Category.GRAPHICS
            else -> Category.SESSION
        }
    }

    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, one week.
     */
    private const val RECENT_MILLIS = 7 * 24 * 60 * 60 * 1000L
    /**
     * Entry cap for each stores or tools listing.
     */
    private const val STORE_LOG_SCAN = 512
    private const val MAX_BATTLENET_DIRECTORIES = 64
    private const val MAX_BATTLENET_SCAN = 64
    /**
     * Ceiling on directory and file visits within one walk.
     */
    private const val MAX_DISCOVERY_VISITS = 4096
    /**
     * 16 MiB, split by filterChannel into an 8 MiB head and an 8 MiB tail window.
     */
    private const val TRACE_SCAN_BYTES = 16L * 1024 * 1024
    /**
     * Also the longest line filterChannel will keep.
     */
    private const val COPY_BUFFER_BYTES = 64 * 1024
    /**
     * Rows beyond this are summarised in a single omitted row.
     */
    private const val MAX_MANIFEST_RECORDS = 512
    /**
     * Legacy Battle.net logs above 8 MiB are skipped rather than truncated.
     */
    private const val LEGACY_LOG_MAX_BYTES = 8L * 1024 * 1024
    /**
     * Relative to each compatdata app directory.
     */
    private const val EAC_LOG_DIR = "pfx/drive_c/users/steamuser/AppData/Roaming/EasyAntiCheat"
    /**
     * Matches whole last components such as steam-570.log.
     */
    private val GAME_LOG = Regex("""steam-[0-9]+\.(log|txt)""")
    /**
     * Components kept verbatim by safeComponent.
     */
    private val KNOWN_COMPONENTS =
        setOf(
            "steam",
            "graphics",
            "games",
            "battlenet",
            "anticheat",
            "anticheatlauncher.log",
            "client",
            "agent",
            "setup",
            "stores",
            "tools",
            "taldevik",
            "taldevik-esync",
            "session.log",
            "app.log",
            "wayland.log",
            "audio.log",
            "device.txt",
            "network.txt",
            "events.jsonl",
            "memory.csv",
            "capture.json",
            "crash.log",
            "frame-trace.log",
            "process-trace.log",
            "game-lifecycle.log",
            "launches.log",
            "tools.tsv",
            "wanted.tsv",
            "prefixes.json",
            "battlenet.log",
            "spawned.log",
            "flatpak-install.log",
            "cef_log.txt",
            "cef_log.previous.txt",
            "taldevik-bionic.log",
            "console_log.txt",
            "webhelper_js.txt",
            "controller_support.txt",
            "systemperfmanager.txt",
            "",
            ""
        )
    private val KNOWN_COMPONENT_PATTERNS =
        listOf(
            Regex(""),
            Regex("""steam-[0-9]+\.(?:log|txt)"""),
            Regex("""library[0-9]+(?:--?[0-9]{1,10})?"""),
            Regex("""(?:battle\.net-[0-9]+|battle\.net-setup-[0-9]+|Agent-[0-9]+)\.log"""),
            Regex("""(?:Agent\.[0-9]+|bna_[0-9]+)"""),
            Regex("""stores-[0-9]{4}-[0-9]{2}-[0-9]{2}\.log"""),
            Regex("""library[0-9]{1,3}"""),
            Regex("""entry-[0-9a-f]{16}(?:\.[a-z0-9]{1,8})?""")
        )
    /**
     * Used for the anticheat app-id component in safeEntry, up to 10 digits.
     */
    private val APP_ID = Regex("""[0-9]{1,10}""")
    private val SIGNED_APP_ID = Regex("""-?[0-9]{1,10}""")
    private val SAFE_SUFFIX = Regex("")
    /**
     * Added first in collect with origin session-critical, which sharePriority ranks ahead of
     * everything else.
     */
    private val CRITICAL_SESSION_FILES =
        listOf(
            "session.log",
            "app.log",
            "wayland.log",
            "audio.log",
            "device.txt",
            "network.txt",
            "events.jsonl",
            "memory.csv",
            "capture.json",
            "crash.log"
        )
}
