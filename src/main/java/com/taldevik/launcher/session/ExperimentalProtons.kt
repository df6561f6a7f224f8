package com.taldevik.launcher.session

import android.content.Context
import android.os.StatFs
import android.util.Log
import com.taldevik.launcher.R
import com.taldevik.launcher.core.Downloader
import com.taldevik.launcher.core.Hashes
import com.taldevik.launcher.runtime.LinuxRuntime
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Paths
import java.nio.file.attribute.PosixFilePermission
import java.security.DigestOutputStream
import java.security.MessageDigest
import java.util.zip.ZipFile
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.deleteRecursively
import org.json.JSONArray
import org.json.JSONObject

/**
 * Installs, lists and removes TaldeVik-marked experimental Proton builds in
 * the guest's compatibilitytools.d.
 */
object ExperimentalProtons {
    private const val TAG = "ExperimentalProtons"
    const val PREFIX = "Experimental-"
    private const val MARKER = ".taldevik-experimental.json"
    private const val USER_SETTINGS = "user_settings.py"
    internal val TARBALL = Regex("")
    internal val FOREIGN_ARCH = Regex("")

    data class Installed(
        /** The directory name in compatibilitytools.d. */
        val dir: String,
        val label: String,
        val source: String,
        val releaseTag: String? = null,
    )
    data class Release(
        val tag: String,
        val asset: String,
        val url: String,
        val sha512: String?,
        val size: Long,
        val name: String = tag,
    )

    /** Free space kept in reserve beyond the archive itself. */
    private const val NEED_BYTES = 4L * 1024 * 1024 * 1024

    // Crash-safe replacement state: INCOMING holds extracted trees mid-swap,
    // BACKUPS the previous versions. install() finishes or rolls back an
    // interrupted swap before it starts a new one.
    private const val INCOMING = ".taldevik-experimental-new"
    private const val BACKUPS = ".taldevik-experimental-old"

    /** Trees being removed are renamed here first, then deleted. */
    private const val REMOVED = ".taldevik-experimental-gone"

    /** Whole-tree staging inside compatibilitytools.d: same filesystem as the
     *  destination, so the activation step is one atomic rename. */
    private const val STAGING = ".taldevik-experimental"
    private const val GUEST_TOOLS = "/root/.local/share/Steam/compatibilitytools.d"
    private const val TAG_MARKER = "taldevik-"

    private fun toolsDir(context: Context) =
        File(LinuxRuntime.rootDir(context), GUEST_TOOLS.removePrefix("/"))

    fun installed(context: Context): List<Installed> =
        toolsDir(context).listFiles().orEmpty()
            .filter { it.isDirectory && File(it, MARKER).isFile }
            .map { dir ->
                val json = runCatching { JSONObject(File(dir, MARKER).readText()) }
                    .getOrDefault(JSONObject())
                val label = json.optString("label").ifEmpty { dir.name }
                val source = json.optString("source")
                // Older markers predate this field. Missing is valid data.
                val releaseTag = json.optString("releaseTag").takeIf { it.isNotEmpty() }
                Installed(dir.name, label, source, releaseTag)
            }
            .sortedBy { it.dir }

    /**
     * Remove only TaldeVik-marked tools, through an atomic rename first; on
     * any filesystem error the original remains.
     */
    fun remove(context: Context, dir: String): Boolean {
        val tools = toolsDir(context)
        val source = File(tools, dir)
        if (!File(source, MARKER).isFile) return false
        val tombstoneRoot = File(tools, REMOVED).apply { mkdirs() }
        val tombstone = File(tombstoneRoot, dir)
        if (!deleteTree(tombstone)) return false
        val moved = synchronized(SessionState.startLock) {
            !SessionState.running && source.renameTo(tombstone)
        }
        if (!moved) return false
        ComponentsManager.forgetProton(context, dir)
        deleteTree(tombstone)
        // Also remove same-named durable leftovers. After a crash, live and
        // recovery names could coexist; removing only the visible install would
        // otherwise let INCOMING/BACKUPS silently resurrect an old tool.
        deleteTree(File(File(tools, BACKUPS), dir))
        deleteTree(File(File(tools, INCOMING), dir))
        return true
    }

    /**
     * `Experimental-<tree>`, with the label appended unless the tree name
     * already contains it.
     */
    internal fun dirName(tree: String, label: String?): String {
        val tag = ComponentsManager.safeName(tree)
        val meta = label?.let(ComponentsManager::safeName)
            ?.takeUnless { it == "unnamed" || tag.contains(it, ignoreCase = true) }
        return PREFIX + tag + (meta?.let { "-$it" } ?: "")
    }

    /** All offered releases, without the assets that belong to the bionic tool. */
    internal fun listed(assets: List<ProtonExtras.Asset>): List<ProtonExtras.Asset> {
        val tool = ProtonExtras.tools.first { it.id == "bionic" }
        return assets
            .filter { !tool.assetPattern.containsMatchIn(it.name) }
    }

    fun refresh(context: Context): List<Release>? {
        val project = ProtonExtras.tools.first { it.id == "taldevik" }
        val fetched = ProtonExtras.releasesForRemoval(project) ?: return null
        val releases = listed(ProtonExtras.assets(project, fetched.releases, true))
            .map { Release(it.tag, it.name, it.url, it.sha512, it.size, it.releaseName) }
            .distinctBy { it.tag }
        // Stale downloads are judged against the full release list, so deleting
        // an upstream release also deletes its cached bytes.
        if (!SessionState.running) {
            reconcile(context, fetched)
            if (fetched.complete) {
                removeStaleDownloads(context, releaseTags(fetched.releases))
            }
        }
        return releases
    }

    /** Tags of all releases in the listing. */
    private fun releaseTags(releases: JSONArray): Set<String> = buildSet {
        for (index in 0 until releases.length()) {
            releases.optJSONObject(index)?.optString("tag_name")
                ?.takeIf { it.isNotEmpty() }?.let(::add)
        }
    }

    /**
     * Deleting upstream rolling releases must not leave compressed source
     * archives in app storage forever. Only TaldeVik's own names are eligible;
     * users can stage unrelated files in the same intentionally reused folder.
     */
    internal fun removeStaleDownloads(context: Context, availableTags: Set<String>) {
        val folder = File(context.filesDir, "proton-downloads")
        folder.listFiles().orEmpty()
            .filter { entry ->
                entry.isFile && entry.name.startsWith(TAG_MARKER) &&
                    availableTags.none { tag ->
                        entry.name.startsWith(TAG_MARKER + ComponentsManager.safeName(tag) + "-")
                    }
            }
            .forEach { staleDownload -> staleDownload.delete() }
    }

    internal fun available(
        releases: List<Release>,
        installed: List<Installed>,
    ): List<Release> = releases.filterNot { release ->
        installed.any { it.releaseTag == release.tag }
    }

    /**
     * Remove a build whose release is listed and not a prerelease, or one that
     * is missing from the listing and no longer findable by direct tag. The
     * second check is intentionally skipped after an incomplete listing.
     */
    internal fun shouldRemove(
        installedReleaseTag: String?,
        fetched: ProtonExtras.ReleaseFetch,
        gone: (String) -> Boolean,
    ): Boolean {
        if (installedReleaseTag == null) return false // stable/manual/old import
        val release = (0 until fetched.releases.length()).asSequence()
            .mapNotNull { fetched.releases.optJSONObject(it) }
            .firstOrNull { it.optString("tag_name") == installedReleaseTag }
        return if (release != null) {
            !release.optBoolean("prerelease", false)
        } else {
            fetched.complete && gone(installedReleaseTag)
        }
    }

    internal fun reconcile(
        context: Context,
        fetched: ProtonExtras.ReleaseFetch,
        gone: (String) -> Boolean = { tag ->
            ProtonExtras.releaseGone(ProtonExtras.tools.first { it.id == "taldevik" }, tag)
        },
    ) {
        installed(context).forEach { build ->
            // Remove() is independently guarded, but recheck between API
            // requests so a session that starts mid-cleanup is not interrupted.
            if (SessionState.running) return
            if (shouldRemove(build.releaseTag, fetched, gone)) remove(context, build.dir)
        }
    }

    internal fun compatVdf(name: String): String =
        "\"compatibilitytools\"\n{\n\t\"compat_tools\"\n\t{\n\t\t\"$name\"\n\t\t{\n" +
            "\t\t\t\"install_path\" \".\"\n\t\t\t\"display_name\" \"$name\"\n" +
            "\t\t\t\"from_oslist\" \"windows\"\n\t\t\t\"to_oslist\" \"linux\"\n\t\t}\n\t}\n}\n"

    /**
     * Unpack a file the user picked; the archive type is chosen by content,
     * not by name, and the tool is labelled after the file name.
     */
    fun installFromFile(
        context: Context,
        file: File,
        onProgress: (String, Int) -> Unit,
    ): String? {
        preflight(context)?.let { return it }
        if (StatFs(LinuxRuntime.rootDir(context).path).availableBytes < file.length() + NEED_BYTES) {
            return context.getString(R.string.xproton_no_space)
        }
        val label = fileLabel(file.name)
        return install(context, file, label, file.name, null, onProgress, downloaded = false)
    }

    /** Strip the tarball suffix if there is one, otherwise the last extension. */
    internal fun fileLabel(name: String): String =
        if (TARBALL.containsMatchIn(name)) TARBALL.replace(name, "") else name.substringBeforeLast('.')

    /**
     * Download a listed release into proton-downloads (resumably, like the
     * component downloads), verify it against its published .sha512, install.
     */
    fun installRelease(
        context: Context,
        release: Release,
        onProgress: (String, Int) -> Unit,
    ): String? {
        preflight(context)?.let { return it }
        // Extraction needs room for another copy of the archive unless the
        // download already sits on the same file store as the tools.
        val dir = File(context.filesDir, "proton-downloads").apply { mkdirs() }
        val tarball = File(dir, "taldevik-" + ComponentsManager.safeName(release.tag) + "-" + release.asset)
        if (release.size > 0 && tarball.length() > release.size) tarball.delete()
        val remainingDownload = (release.size - tarball.length()).coerceAtLeast(0)
        val sameDevice = sameFileStore(tarball, toolsDir(context))
        val extractedWrite = if (sameDevice) 0 else release.size
        val required = NEED_BYTES + remainingDownload + extractedWrite
        if (StatFs(LinuxRuntime.rootDir(context).path).availableBytes < required)
            return context.getString(R.string.xproton_no_space)
        val step = context.getString(R.string.pextra_downloading, "Proton", release.tag)
        onProgress(step, 0)
        if (!Downloader.downloadFile(release.url, tarball, true) { fraction ->
                onProgress(step, if (fraction < 0f) -1 else (fraction * 100).toInt().coerceIn(0, 100))
            }) return context.getString(R.string.pextra_download_failed)
        if (release.size > 0 && tarball.length() != release.size)
            return context.getString(R.string.pextra_incomplete)
        // Compare case-insensitively: digests may be published in either case.
        release.sha512?.let { checksumUrl ->
            val sum = checksumIn(
                Downloader.downloadDirect(checksumUrl) ?: return context.getString(R.string.pextra_checksum_unreadable),
            ) ?: return context.getString(R.string.pextra_checksum_unreadable)
            if (!sum.equals(Hashes.sha512(tarball), ignoreCase = true)) {
                tarball.delete()
                return context.getString(R.string.pextra_checksum_mismatch)
            }
        }
        try {
            return install(
                context, tarball, release.tag, release.tag, release.tag,
                onProgress, downloaded = true,
            )
        } finally {
            // Verified archives must not accumulate beside the user's imports.
            tarball.delete()
        }
    }

    /** Unknown mustn't be treated as the same volume as compatibilitytools.d. */
    private fun sameFileStore(existingFile: File, targetDirectory: File): Boolean = runCatching {
        targetDirectory.mkdirs()
        Files.getFileStore((existingFile.takeIf { it.exists() } ?: existingFile.parentFile).toPath()) ==
            Files.getFileStore(targetDirectory.toPath())
    }.getOrDefault(false)

    private fun preflight(context: Context): String? = when {
        SessionState.running -> context.getString(R.string.pextra_stop_session)
        !LinuxRuntime.isInstalled(context) -> context.getString(R.string.user_apps_runtime_required)
        else -> null
    }

    private fun install(
        context: Context,
        archive: File,
        label: String,
        source: String,
        releaseTag: String?,
        onProgress: (String, Int) -> Unit,
        downloaded: Boolean,
    ): String? {
        val tools = toolsDir(context).apply { mkdirs() }
        val staging = File(tools, STAGING)
        fun forgetProton(name: String): Boolean =
            ComponentsManager.forgetProton(context, name)

        restoreInterrupted(tools, ::forgetProton)
        deleteTree(staging)
        staging.mkdirs()
        try {
            LinuxRuntime.writeAccounts(context)
            val guestRoot = LinuxRuntime.rootDir(context)
            // Helpers the guest needs to unpack archives.
            SessionFiles.stage(context, guestRoot)

            onProgress(context.getString(R.string.xproton_unpacking), -1)
            val unpacked = File(staging, "unpacked").apply { mkdirs() }
            val type = archiveType(archive)
            if (SessionState.running) return context.getString(R.string.pextra_session_started)
            onProgress(context.getString(R.string.xproton_unpacking), -1)
            when (type) {
                ArchiveType.ZIP -> {
                    val tarball = extractTarball(archive, staging)
                    if (tarball == null) {
                        extractDirect(archive, unpacked, ArchiveType.ZIP)
                    } else {
                        val untarStatus = runGuest(
                            context,
                            listOf("", "", "" + tarball.name, "", ""),
                        )
                        tarball.delete()
                        if (untarStatus != 0) {
                            return context.getString(R.string.xproton_untar_failed, untarStatus)
                        }
                    }
                }
                ArchiveType.SEVEN_Z -> extractDirect(archive, unpacked, ArchiveType.SEVEN_Z)
                ArchiveType.TAR -> {
                    // Stage the archive beside the unpacked tree for the guest;
                    // a downloaded archive is moved there rather than copied.
                    val stagedSource = File(staging, archive.name)
                    if (archive.canonicalFile != stagedSource.canonicalFile &&
                        (!downloaded || !archive.renameTo(stagedSource))
                    ) {
                        archive.copyTo(stagedSource, overwrite = true)
                    }
                    val untarStatus = runGuest(context, listOf("", "", "" + stagedSource.name, "", ""))
                    if (untarStatus != 0) return context.getString(R.string.xproton_untar_failed, untarStatus)
                }
                ArchiveType.UNKNOWN -> return context.getString(R.string.xproton_archive_invalid)
            }
            // A root wrapper is allowed, a receiving directory is not. Requiring
            // that the manifest parent equals `unpacked` avoids mistaking the
            // compatibility directory for the selected tool.
            val tree = buildTree(unpacked)
                ?: return context.getString(R.string.xproton_no_tree)

            // The chosen name is authoritative. Remove any source-provided
            // identity from the staged tree before Steam scans it.
            val name = dirName(tree.name, label)
            ownFile(tree, "compatibilitytool.vdf").writeText(compatVdf(name))
            ownFile(tree, MARKER).writeText(
                JSONObject().put("label", name).put("source", source)
                    // Stable entries intentionally have no rolling tag field:
                    // there is nothing removable behind them.
                    .putOpt("releaseTag", releaseTag)
                    .put("", System.currentTimeMillis() / 1000).toString(),
            )

            // Carry over the user's launch settings from the tool being replaced.
            val current = File(tools, name)
            val settings = File(current, USER_SETTINGS)
            if (Files.isRegularFile(settings.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                settings.copyTo(ownFile(tree, USER_SETTINGS))
            }

            val placed = synchronized(SessionState.startLock) {
                if (SessionState.running) return context.getString(R.string.pextra_session_started)
                placeTree(tree, tools, name, ::forgetProton)
            }
            if (!placed) {
                return context.getString(R.string.xproton_place_failed)
            }

            onProgress(context.getString(R.string.pextra_installing, name), -1)
            runGuest(context, listOf("steam-compatibility", "/root/.local/share/Steam"))
        } catch (error: Exception) {
            Log.e(TAG, "install $source", error)
            return context.getString(
                if (error is UnsafeArchiveException) R.string.xproton_archive_unsafe
                else R.string.xproton_archive_invalid,
            )
        } finally {
            deleteTree(staging)
        }
        return null
    }

    /** The first directly-contained tree with a Proton manifest. */
    internal fun buildTree(unpacked: File): File? {
        val parent = unpacked.canonicalFile
        return unpacked.listFiles()
            .orEmpty()
            .sortedBy { it.name }
            .firstOrNull {
                !Files.isSymbolicLink(it.toPath()) && // don't stage a decoy's target
                    it.isDirectory &&
                    it.canonicalFile.parentFile == parent &&
                    Files.isRegularFile(
                        File(it, "toolmanifest.vdf").toPath(),
                        LinkOption.NOFOLLOW_LINKS,
                    ) &&
                    ComponentsManager.isProtonTree(it)
            }
    }

    /** True only when the deletion succeeded and nothing is left at [dir]. */
    @OptIn(ExperimentalPathApi::class)
    internal fun deleteTree(dir: File): Boolean {
        val rust = runCatching { dir.toPath().deleteRecursively() }
            .onFailure { Log.w(TAG, "delete $dir", it) }
        val removed = if (rust.isSuccess) !Files.exists(dir.toPath(), LinkOption.NOFOLLOW_LINKS) else false
        return removed
    }

    /** Metadata must be the result of this install, never another staged name. */
    internal fun ownFile(tree: File, name: String): File = File(tree, name).also {
        Files.deleteIfExists(it.toPath())
    }

    /**
     * Activate [tree] as [name] in [tools]: the tree is moved to INCOMING, the
     * outgoing tool is renamed to a backup, and the incoming tree takes the live
     * name; the backup is deleted only after that. A failure puts the previous
     * tool back.
     */
    internal fun placeTree(
        tree: File,
        tools: File,
        name: String,
        forget: (String) -> Boolean,
    ): Boolean {
        val incomingRoot = File(tools, INCOMING).apply { mkdirs() }
        val incoming = File(incomingRoot, name)
        return deleteTree(incoming) &&
            tree.renameTo(incoming) &&
            finishPlacing(tools, name, forget)
    }

    /** Activate one staged tree; the backup is removed only once the live
     *  name exists again. */
    private fun finishPlacing(
        tools: File,
        name: String,
        forget: (String) -> Boolean,
    ): Boolean {
        val incoming = File(File(tools, INCOMING), name)
        val current = File(tools, name)
        val backups = File(tools, BACKUPS).apply { mkdirs() }
        val backup = File(backups, name)
        var ok = true
        if (current.exists()) {
            ok = deleteTree(backup) && current.renameTo(backup)
        }
        // A pin must never cross [name] to the incoming tree. If cache
        // invalidation fails after [current] moved to [backup], putting the
        // previous tool back restores the still-valid pin/tree pair.
        if (ok && backup.exists()) ok = forget(name)
        if (ok) ok = incoming.renameTo(current)
        if (!ok) {
            if (!current.exists()) backup.renameTo(current)
            deleteTree(incoming)
        }
        if (current.exists()) deleteTree(backup)
        return ok
    }

    /**
     * Finish a previous crashed activation: staged trees are placed again, and
     * a backup is deleted if its live name exists or moved back if it doesn't.
     */
    internal fun restoreInterrupted(tools: File, forget: (String) -> Boolean) {
        deleteTree(File(tools, REMOVED))
        File(tools, INCOMING).listFiles().orEmpty().forEach { incoming ->
            finishPlacing(tools, incoming.name, forget)
        }
        File(tools, BACKUPS).listFiles().orEmpty().forEach { backup ->
            val current = File(tools, backup.name)
            if (current.exists()) deleteTree(backup) else backup.renameTo(current)
        }
    }

    enum class ArchiveType { ZIP, SEVEN_Z, TAR, UNKNOWN }

    /** The archive type by the file's leading magic bytes, not its name. */
    internal fun archiveType(file: File): ArchiveType {
        val bytes = runCatching {
            file.inputStream().use { input -> ByteArray(300).also { input.read(it) } }
        }.getOrNull() ?: return ArchiveType.UNKNOWN

        return when {
            bytes.matchesAt(0, 0x50, 0x4b) -> ArchiveType.ZIP
            bytes.matchesAt(0, 0x37, 0x7a, 0xbc, 0xaf, 0x27, 0x1c) -> ArchiveType.SEVEN_Z
            // These only select the transport; the guest decompressor and TAR
            // itself still have to accept the content.
            bytes.matchesAt(0, 0x1f, 0x8b) ||
                bytes.matchesAt(0, 0x42, 0x5a, 0x68) ||
                bytes.matchesAt(0, 0xfd, 0x37, 0x7a, 0x58, 0x5a, 0x00) ||
                bytes.matchesAt(0, 0x28, 0xb5, 0x2f, 0xfd) ||
                bytes.matchesAt(257, 0x75, 0x73, 0x74, 0x61, 0x72) -> ArchiveType.TAR
            else -> ArchiveType.UNKNOWN
        }
    }

    private fun ByteArray.matchesAt(offset: Int, vararg bytes: Int): Boolean =
        bytes.indices.all { index -> getOrNull(offset + index) == bytes[index].toByte() }

    class UnsafeArchiveException : Exception()

    /**
     * Unwrap a ZIP asset to its largest tarball member, written into [into]
     * under the member's file name and checked against a checksum member
     * beside it when there is one.
     */
    private fun extractTarball(zip: File, into: File): File? = ZipFile(zip).use { archive ->
        val entries = archive.entries().toList().filterNot { it.isDirectory }
        val tarball = entries
            .filter { TARBALL.containsMatchIn(it.name) }
            .maxByOrNull { it.size }
            ?: return null
        val safeName = File(tarball.name).name
        // Resolve any digest before writing. If the checksum member cannot be
        // parsed, the ZIP is treated as invalid instead of being installed
        // without its published integrity proof.
        val checksumEntry = checksumEntry(entries.map { it.name }, safeName)
            ?.let { path -> entries.first { it.name == path } }
        val expectedChecksum = checksumEntry
            ?.let { entry -> archive.getInputStream(entry).use { checksumIn(it.readBytes().decodeToString()) } }
        checksumEntry?.takeUnless { expectedChecksum != null }?.let {
            error("${File(it.name).name} holds no SHA-512 checksum")
        }
        val output = File(into, safeName)
        val digest = MessageDigest.getInstance("SHA-512")
        archive.getInputStream(tarball).use { input ->
            DigestOutputStream(output.outputStream(), digest).use { input.copyTo(it, 65536) }
        }
        if (expectedChecksum != null) {
            val actual = digest.digest().joinToString("") { "".format(it) }
            if (!expectedChecksum.equals(actual, ignoreCase = true)) {
                output.delete()
                error("Checksum mismatch in $safeName")
            }
        }
        output
    }

    /** Extract a zip or 7z archive into [into], rejecting entries that would
     *  escape it. */
    internal fun extractDirect(archive: File, into: File, type: ArchiveType) {
        val root = into.toPath().toAbsolutePath().normalize()
        val directories = mutableListOf<Pair<File, Int>>()
        fun add(
            name: String,
            mode: Int,
            directory: Boolean,
            data: () -> java.io.InputStream,
        ) = placeEntry(root, directories, name, mode, directory, data)
        when (type) {
            ArchiveType.ZIP ->
                org.apache.commons.compress.archivers.zip.ZipFile.builder().setFile(archive).get().use {
                    it.entries.toList().forEach { entry ->
                        add(entry.name, entry.unixMode, entry.isDirectory) { it.getInputStream(entry) }
                    }
                }
            ArchiveType.SEVEN_Z ->
                java.nio.file.Files.newByteChannel(archive.toPath()).use {
                    org.apache.commons.compress.archivers.sevenz.SevenZFile.builder().setSeekableByteChannel(it).get().use {
                        it.entries.forEach { entry ->
                            // 7z carries a POSIX mode in the high Windows
                            // attribute bits when 0x8000 is set.
                            val mode = if (entry.hasWindowsAttributes && entry.windowsAttributes and 0x8000 != 0)
                                entry.windowsAttributes ushr 16 else 0
                            add(entry.name, mode, entry.isDirectory) { it.getInputStream(entry) }
                        }
                    }
                }
            else -> error("Unsupported direct archive")
        }
        // Children have been written; only now apply directory modes,
        // deepest first.
        directories.sortedByDescending { it.first.path.length }.forEach { (directory, mode) ->
            applyMode(directory, mode)
        }
    }

    /** Join a path read from an untrusted archive only after proving that every
     *  existing ancestor below [root] is a real directory. */
    private fun entryTarget(root: java.nio.file.Path, name: String): File {
        val normalized = name.replace('\\', '/')
        val rawSegments = normalized.split(*charArrayOf())
        if (normalized.startsWith('/') || rawSegments.any { it == ".." })
            throw UnsafeArchiveException()
        val target = root.resolve(normalized).normalize()
        if (!target.startsWith(root)) throw UnsafeArchiveException()
        var ancestor = target.parent
        while (ancestor != null && ancestor.startsWith(root) && ancestor != root) {
            if (Files.isSymbolicLink(ancestor)) {
                throw UnsafeArchiveException()
            }
            ancestor = ancestor.parent
        }
        return target.toFile()
    }

    private fun applyMode(file: File, mode: Int) {
        val permissions = buildSet {
            if (mode and 0x100 != 0) add(PosixFilePermission.OWNER_READ)
            if (mode and 0x080 != 0) add(PosixFilePermission.OWNER_WRITE)
            if (mode and 0x040 != 0) add(PosixFilePermission.OWNER_EXECUTE)
            if (mode and 0x020 != 0) add(PosixFilePermission.GROUP_READ)
            if (mode and 0x010 != 0) add(PosixFilePermission.GROUP_WRITE)
            if (mode and 0x008 != 0) add(PosixFilePermission.GROUP_EXECUTE)
            if (mode and 0x004 != 0) add(PosixFilePermission.OTHERS_READ)
            if (mode and 0x002 != 0) add(PosixFilePermission.OTHERS_WRITE)
            if (mode and 0x001 != 0) add(PosixFilePermission.OTHERS_EXECUTE)
        }
        if (permissions.isNotEmpty()) Files.setPosixFilePermissions(file.toPath(), permissions)
    }

    /** Write one archive entry. Directories are intentionally left writable
     *  long enough to receive their children. */
    private fun placeEntry(
        root: java.nio.file.Path,
        directories: MutableList<Pair<File, Int>>,
        name: String,
        mode: Int,
        directory: Boolean,
        data: () -> java.io.InputStream,
    ) {
        val target = entryTarget(root, name)
        if (mode and 0xf000 == 0xa000) {
            val link = data().use { it.readBytes().decodeToString() }
            val parent = target.parentFile
            val segments = link.split(*charArrayOf()).filter { it != "." }.dropWhile { it == ".." }
            // Leading ".." segments are checked through the normalized target
            // below; any later ".." is rejected outright.
            val hasParentEscape = segments.any { it == ".." }
            if (link.startsWith('/') || parent == null || hasParentEscape ||
                !parent.toPath().resolve(link).normalize().startsWith(root)) {
                throw UnsafeArchiveException()
            }
            parent.mkdirs()
            Files.deleteIfExists(target.toPath())
            Files.createSymbolicLink(target.toPath(), Paths.get(link))
        } else if (directory) {
            target.mkdirs()
            // Directory modes are applied after all entries are written.
            directories += target to mode
        } else {
            if (Files.isSymbolicLink(target.toPath())) throw UnsafeArchiveException()
            target.parentFile?.mkdirs()
            data().use { input -> target.outputStream().use { output -> input.copyTo(output, 65536) } }
            applyMode(target, mode)
        }
    }

    /** The SHA-512 digest in a checksum file's text, if any. */
    internal fun checksumIn(text: String): String? =
        Regex("").find(text)?.value

    /** The first non-tarball entry named after the tarball (with or without
     *  its suffix) whose name mentions sha512. */
    internal fun checksumEntry(entries: List<String>, tarball: String): String? {
        val suffixless = tarball.substringBefore("")
        return entries.firstOrNull { path ->
            val name = File(path).name
            !TARBALL.containsMatchIn(name) &&
                (name.startsWith("$tarball.") || name.startsWith("$suffixless.")) &&
                name.contains("sha512", ignoreCase = true)
        }
    }

    private fun runGuest(context: Context, command: List<String>): Int {
        val process = ProtonExtras.guestProcess(
            context,
            listOf(
                "/usr/bin/env", "",
                "HOME=/root", "USER=root", "PATH=/usr/local/bin:/usr/bin:/bin",
                "LANG=C.UTF-8", "XDG_DATA_HOME=/root/.local/share",
            ) + command,
        ).start()
        process.inputStream.bufferedReader().use { reader ->
            reader.lineSequence().forEach { Log.i(TAG, it) }
        }
        return process.waitFor()
    }
}
