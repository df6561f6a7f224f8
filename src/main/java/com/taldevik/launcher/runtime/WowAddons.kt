/*
 * Finds the flavour folders of a Battle.net game, lists the add-on folders in each, and installs
 * or removes add-ons there. Details for each add-on come from its TOC files and from a hidden
 * sources file kept inside AddOns. Imports turn a zip, or another archive kind first unpacked into
 * a cache folder, into a flat list of path entries. addons() picks the add-on roots from those
 * paths, importEntries copies the files into a staging folder under a byte cap, and swap moves the
 * folders in while parking any replaced folders so a failed move can be undone. Each successful
 * import or deletion rewrites the sources file under one lock and bumps the observable imports
 * counter.
 */
package com.taldevik.launcher.runtime

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import com.taldevik.launcher.R
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreArchiveUnpacker
import com.taldevik.launcher.stores.StoreInstalls
import com.taldevik.launcher.stores.itch.ItchArchives
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipFile

/**
 * Lists, imports and deletes add-ons in the flavour folders of a Battle.net game.
 */
object WowAddons {

    /**
     * Pairs a flavour folder name with its derived AddOns folder, which may not exist yet;
     * importEntries creates it when needed.
     */
    class Target(val flavor: String, val addOns: File)

    /** Bumped after an import or deletion so observers can refresh disk-derived state. */
    var imports by mutableIntStateOf(0)
        /**
         * Only this object can write it, through its own increments and changed(); observers read
         * it as Compose state.
         */
        private set

    /**
     * Gives callers outside this object the same refresh signal after they change add-on files
     * themselves.
     */
    fun changed() { imports++ }

    /** Cap on the bytes an import may unpack or copy. */
    const val MAX_EXPANDED_BYTES = 4L shl 30

    /**
     * Strips one trailing flavour tag that follows a - or _, ignoring case. For example,
     * MyAddon_Classic becomes MyAddon, and MyAddon-Wrath-Classic becomes MyAddon-Wrath because
     * only the end is matched.
     */
    private val SUFFIX = Regex("[-_](standard|mainline|classic|vanilla|tbc|bcc|wrath|wotlkc|cata|mists|forever)$", RegexOption.IGNORE_CASE)

    /** The flavour folder, two levels above the AddOns folder. */
    fun flavorDir(target: Target): File? = target.addOns.parentFile?.parentFile

    /** The folder holding the flavour folders. */
    fun root(target: Target): File? = flavorDir(target)?.parentFile

    /**
     * A game from another store, an unknown or flavourless title, or a missing storeId or
     * gameFiles each yields an empty list rather than an error.
     */
    fun targets(game: Library.SteamGame): List<Target> {
        if (game.source != Store.BATTLENET.id) return emptyList()
        val code = BattleNet.title(game.storeId ?: return emptyList())?.takeIf { it.flavor != null } ?: return emptyList()
        return targets(code, game.gameFiles ?: return emptyList())
    }

    /** Every existing flavour folder of the title, beta siblings included, beside [folder]. */
    internal fun targets(title: BattleNet.Title, folder: File): List<Target> {
        // Gathers the flavour of every title entry that shares the code, so one game lists all of
        // its flavours.
        fun names(code: String) = BattleNet.TITLES.filter { it.code == code }.mapNotNull { it.flavor }
        // Each flavour also gets a beta name made by replacing its last character, so a flavour
        // _x_ gives _x_beta_.
        val names = names(title.code).flatMap { listOf(it, it.dropLast(1) + "_beta_") }.distinct()
        // When the game folder is itself a flavour folder, its parent is searched instead, so
        // gameFiles may point at either level.
        val parent = if (folder.name in names) folder.parentFile ?: return emptyList() else folder
        // Only directories that exist on disk become targets, named as they appear there.
        return names.map { File(parent, it) }.filter { it.isDirectory }.map { Target(it.name, addOnsFolder(it)) }
    }

    /** Visible addon folder names, sorted case-insensitively. */
    fun installed(target: Target): List<String> = (target.addOns.listFiles() ?: emptyArray())
        .filter { it.isDirectory && !it.name.startsWith(".") }
        .map { it.name }.sortedBy { it.lowercase() }

    /** True only when the list is non-empty and every folder in it exists. */
    fun present(folders: List<String>, exists: (String) -> Boolean): Boolean =
        folders.isNotEmpty() && folders.all(exists)

    /**
     * An exact match wins over a case-insensitive one. Hidden dot entries and plain files never
     * match.
     */
    fun folder(addOns: File, name: String): File? {
        val visible = (addOns.listFiles() ?: emptyArray()).filter { it.isDirectory && !it.name.startsWith(".") }
        return visible.firstOrNull { it.name == name } ?: visible.firstOrNull { it.name.equals(name, true) }
    }

    /**
     * version and wowiId prefer the sources file over the TOC, while curseId comes only from the
     * TOC.
     */
    class Installed(val name: String, val version: String?, val wowiId: String?, val curseId: String? = null)

    private const val TOC_VERSION = "Version"
    private const val TOC_WOWI_ID = ""
    private const val TOC_CURSE_ID = "X\u002DC\u0075r\u0073e\u002DP\u0072o\u006Aect\u002DI\u0044"
    /**
     * The size of this set tells tocFields and toc when every wanted key has been found so they
     * can stop early.
     */
    private val TOC_KEYS = setOf(TOC_VERSION, TOC_WOWI_ID, TOC_CURSE_ID)

    /**
     * The sources file is read once for the whole listing. A recorded entry overrides TOC values
     * even when the TOC says something else.
     */
    fun details(target: Target): List<Installed> {
        val onRecord = origins(target)
        return installed(target).map { name ->
            val fromToc = toc(File(target.addOns, name))
            val recorded = onRecord[name]
            Installed(
                name = name,
                version = recorded?.version ?: fromToc[TOC_VERSION],
                wowiId = recorded?.id ?: fromToc[TOC_WOWI_ID],
                curseId = fromToc[TOC_CURSE_ID],
            )
        }
    }

    /**
     * Reads `## Key: value` lines, keeping the first usable value of each wanted key and
     * stopping once all of them are found.
     */
    internal fun tocFields(lines: Sequence<String>, keys: Set<String> = TOC_KEYS): Map<String, String> {
        val found = mutableMapOf<String, String>()
        for (line in lines) {
            val text = line.trim().removePrefix("")
            // Lines that do not start with ## or that have no colon are ignored.
            if (!text.startsWith("##") || ':' !in text) continue
            // The key is the trimmed text between ## and the first colon, so "## Version : 1.2"
            // gives the key Version.
            val key = text.removePrefix("##").substringBefore(':').trim()
            // A key already stored is skipped. A key whose earlier value was rejected can still be
            // filled by a later line.
            if (key !in keys || key in found) continue
            // Only the first colon splits the line, so "## Version: a:b" keeps the value a:b.
            val value = text.substringAfter(':').trim()
            // Empty values and values containing @ are not stored.
            if (value.isNotEmpty() && '@' !in value) found[key] = value
            if (found.size == keys.size) break
        }
        return found
    }

    /**
     * Merges the fields of every TOC in the folder, those named after the folder first.
     * A file that cannot be read is skipped.
     */
    private fun toc(folder: File): Map<String, String> {
        // Booleans sort false first. Files whose name, minus its last four characters, equals the
        // folder name come first. Next come files that match the folder once a flavour suffix is
        // stripped, then the rest by length and then by name.
        val tocs = (folder.listFiles() ?: emptyArray())
            .filter { it.isFile && it.name.endsWith("", true) }
            .sortedWith(compareBy<File>(
                { !it.name.dropLast(4).equals(folder.name, true) },
                { !SUFFIX.replace(it.name.dropLast(4), "").equals(folder.name, true) },
                { it.name.length },
                { it.name },
            ))
        // Only missing keys are asked of later files, so a value from a higher-priority file is
        // never overwritten.
        val fields = LinkedHashMap<String, String>()
        for (file in tocs) {
            if (fields.size == TOC_KEYS.size) break
            val missing = TOC_KEYS - fields.keys
            // An unreadable file yields null and is skipped instead of failing the whole listing.
            runCatching {
                BufferedReader(InputStreamReader(FileInputStream(file), Charsets.UTF_8)).use {
                    tocFields(it.lineSequence(), missing)
                }
            }.getOrNull()?.let { fields.putAll(it) }
        }
        return fields
    }

    /**
     * The download id and version that an add-on folder was installed from.
     */
    class Origin(val id: String, val version: String)

    /** Three non-blank fields per line; other lines are skipped. */
    internal fun parseOrigins(text: String): Map<String, Origin> =
        text.lineSequence().mapNotNull { line ->
            val fields = line.split(*charArrayOf())
            /**
             * A line must split into exactly three fields to count.
             */
            if (fields.size != 3) return@mapNotNull null
            if (fields.any(String::isBlank)) return@mapNotNull null
            /**
             * If a name appears twice, toMap keeps the last line for it.
             */
            fields[0] to Origin(fields[1], fields[2])
        }.toMap()

    /**
     * Entries are sorted case-insensitively and written one per line, with tab-separated fields
     * and a trailing newline.
     */
    internal fun formatOrigins(origins: Map<String, Origin>): String = buildString {
        origins.entries.sortedBy { it.key.lowercase() }.forEach { (name, origin) ->
            append(name).append('\t').append(origin.id).append('\t').append(Regex("").replace(origin.version, " ")).append('\n')
        }
    }

    /**
     * The leading dot keeps this file out of installed(), folder() and delete().
     */
    private fun originsFile(target: Target) = File(target.addOns, ".taldevik-sources")

    /**
     * A missing or unreadable file reads as empty, so details falls back to TOC values alone.
     */
    private fun origins(target: Target): Map<String, Origin> =
        runCatching { parseOrigins(originsFile(target).readText()) }.getOrDefault(emptyMap())

    /**
     * One lock is shared by every target, so read-modify-write of sources files within this
     * process never interleaves.
     */
    private val originsLock = Any()

    /** Records where the named folders came from, or forgets them when [origin] is null. */
    private fun keepOrigins(target: Target, installedNames: List<String>, origin: Origin?) {
        synchronized(originsLock) {
            val origins = origins(target)
            // The named folders are removed first and then re-added with the new origin, so a null
            // origin forgets them. For example, {A, B} with the name B and origin O becomes {A,
            // B=O}.
            val updated = origins - installedNames.toSet() + if (origin != null) installedNames.associateWith { origin } else emptyMap()
            // An unchanged map causes no write.
            if (updated == origins) return
            val file = originsFile(target)
            // An empty map deletes the file instead of leaving an empty one.
            if (updated.isEmpty()) {
                file.delete()
            } else {
                // The new content goes to a temporary file that one rename then puts in place,
                // instead of rewriting the sources file directly.
                val temporary = File(target.addOns, ".taldevik-sources.tmp")
                temporary.writeText(formatOrigins(updated))
                // Both callers wrap this in runCatching, so a failed save does not undo an import
                // or deletion.
                if (!temporary.renameTo(file)) {
                    temporary.delete()
                    throw IOException("Cannot save .taldevik-sources")
                }
            }
        }
    }

    /** Delete one top-level addon folder. */
    fun delete(target: Target, name: String) {
        // Matches the exact name only, unlike folder().
        val folder = target.addOns.listFiles()?.firstOrNull { it.name == name && !it.name.startsWith(".") }
            ?: throw IOException("Cannot find $name")
        StoreInstalls.deleteTree(folder)
        // The check does not follow links, so a link left behind still counts as a failed
        // deletion.
        if (Files.exists(folder.toPath(), LinkOption.NOFOLLOW_LINKS)) throw IOException("Cannot delete $name")
        // By this point the folder is gone, so a failure to update the record is ignored.
        runCatching { keepOrigins(target, listOf(name), null) }
        imports++
    }

    /** Thrown when an import would expand beyond [MAX_EXPANDED_BYTES]. */
    class TooLarge : IOException()

    /**
     * Pairs a cleaned relative path with a deferred opener, letting zip and folder sources share
     * importEntries; streams open only for entries that belong to an add-on.
     */
    internal class Entry(val path: String, val open: () -> InputStream)

    /**
     * previous is the replaced folder's original location and kept is where it is parked; both are
     * null when nothing was replaced.
     */
    private class Replaced(val installed: File, val previous: File?, val kept: File?)

    @Throws(TooLarge::class)
    fun import(archive: File, target: Target, origin: Origin? = null, context: Context? = null): List<String> {
        /**
         * Without a context, every archive is read as a zip.
         */
        if (context != null && ItchArchives.kind(archive, archive.name) != "zip") {
            // Other archive kinds are unpacked into a scratch folder first.
            val tree = File(File(context.cacheDir, "wowaddons"), "unpack-${System.nanoTime()}")
            try {
                // mkdirs returns false when the folder already exists, so a name clash is also an
                // error.
                if (!tree.mkdirs()) throw IOException("Cannot create ${tree.path}")
                // The AtomicBoolean is never set in this code, so nothing here cancels the unpack.
                val unpacker = StoreArchiveUnpacker(context, AtomicBoolean(), "Addons",
                    R.string.stores_itch_archive, R.string.stores_itch_extract_failed, "addon-unpack")
                unpacker.work = tree
                unpacker.limit = MAX_EXPANDED_BYTES
                try { unpacker.unpack(archive, archive.name, { _, _ -> }, {}) }
                catch (@Suppress("UNUSED_PARAMETER") _e: StoreArchiveUnpacker.TooLarge) {
                    // Rethrown as this object's TooLarge so callers catch one type for both paths.
                    throw TooLarge()
                }
                // The finally block deletes the scratch tree whether the import returns or throws.
                return importFolder(tree, target, origin)
            } finally { StoreInstalls.deleteTree(tree) }
        }
        return importZip(archive, target, origin)
    }

    private fun importZip(zip: File, target: Target, origin: Origin?): List<String> {
        // Any symlink entry rejects the whole archive.
        return ZipFile.builder().setFile(zip).get().use { zf ->
            val entries = Collections.list(zf.entries)
            // A rejected archive returns the same empty list as an archive with no add-ons.
            if (entries.any { it.isUnixSymlink }) return emptyList()
            // Directory entries are dropped, and entries whose names fail clean() are skipped.
            val links = entries.filterNot(ZipArchiveEntry::isDirectory).mapNotNull { entry ->
                clean(entry.name)?.let { Entry(it) { zf.getInputStream(entry) } }
            }
            // Runs inside use so the zip stays open while the deferred openers read from it.
            importEntries(links, target, origin)
        }
    }

    /** Imports an unpacked tree; any entry that is not a regular file rejects the whole tree. */
    internal fun importFolder(folder: File, target: Target, origin: Origin?): List<String> {
        val entries = mutableListOf<Entry>()
        var linked = false
        Files.walkFileTree(folder.toPath(), object : SimpleFileVisitor<Path>() {
            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                // walkFileTree does not follow links by default, so a symlink reaches visitFile
                // with its own non-regular attributes and ends the walk.
                if (!attrs.isRegularFile) {
                    linked = true
                    return FileVisitResult.TERMINATE
                }
                // Path segments are joined with / whatever the platform separator, to match zip
                // entry names.
                val relative = folder.toPath().relativize(file).joinToString("/")
                clean(relative)?.let { entries += Entry(it) { Files.newInputStream(file, LinkOption.NOFOLLOW_LINKS) } }
                return FileVisitResult.CONTINUE
            }
        })
        return if (linked) emptyList() else importEntries(entries, target, origin)
    }

    private fun importEntries(entries: List<Entry>, target: Target, origin: Origin?): List<String> {
        val found = addons(entries.map { it.path })
        // With no TOC anywhere, nothing is created, not even AddOns.
        if (found.isEmpty()) return emptyList()
        val addOns = target.addOns
        if (!addOns.isDirectory && !addOns.mkdirs()) throw IOException("Cannot create ${addOns.path}")

        // Staging sits next to AddOns, so the later renames stay within the same parent folder
        // rather than crossing from the cache.
        val stage = File(addOns.parentFile, ".addon-import-${System.nanoTime()}")
        try {
            val staged = File(stage, "new")
            val buffer = ByteArray(64 * 1024)
            var copied = 0L
            for (entry in entries) {
                // Entries outside every add-on root, such as loose readme files, are not copied.
                val addon = found.firstOrNull { entry.path.startsWith(it.root) } ?: continue
                val relative = entry.path.removePrefix(addon.root)
                // Paths that would resolve outside the staging folder are skipped.
                val destination = inside(staged, "${addon.name}/$relative") ?: continue
                destination.parentFile?.mkdirs()
                entry.open().use { input ->
                    FileOutputStream(destination).use { output ->
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            copied += read
                            // The count spans all entries, and the check runs before the write.
                            // With the 4 GiB cap, the read that brings the total to 4 GiB plus one
                            // byte throws before that chunk is written.
                            if (copied > MAX_EXPANDED_BYTES) throw TooLarge()
                            output.write(buffer, 0, read)
                        }
                    }
                }
            }

            // Replaced folders wait in `old` so a failed swap can put them back.
            val previous = File(stage, "old").apply { mkdirs() }
            // TooLarge and copy errors are thrown before this point, so they leave AddOns
            // untouched.
            swap(found.map { File(staged, it.name) to it.name }, addOns, previous)
            // Deleting the stage also removes the replaced folders parked in old.
            StoreInstalls.deleteTree(stage)
            runCatching { keepOrigins(target, found.map { it.name }, origin) }
            imports++
            return found.map { it.name }
        } catch (e: Throwable) {
            // Staged files are removed before the failure propagates.
            StoreInstalls.deleteTree(stage)
            throw e
        }
    }

    /**
     * root is the archive path prefix with a trailing slash, or empty when the TOCs sit at the top
     * of the archive.
     */
    class Addon(val name: String, val root: String)

    /** A child of another discovered addon belongs to it, not directly under AddOns. */
    internal fun addons(files: List<String>): List<Addon> {
        val tocFiles = files.filter { it.endsWith("", true) }
        /**
         * Shortest first, so a parent folder is seen before its children; a top-level TOC gives
         * the empty folder.
         */
        val folders = tocFiles.map { it.substringBeforeLast('/', "") }.distinct().sortedBy { it.length }
        val roots = mutableListOf<String>()
        /**
         * The $root/ prefix keeps AB from counting as inside A. For example, A, A/Libs/X and B/C
         * give the roots A and B/C, and an empty root absorbs every other folder.
         */
        for (folder in folders) if (roots.none { root -> root.isEmpty() || folder.startsWith("$root/") }) roots += folder
        return roots.mapNotNull { root ->
            val tocs = tocFiles.filter { it.substringBeforeLast('/', "") == root }.map { it.substringAfterLast('/').dropLast(4) }
            // For an empty root the folder part is empty, so the name comes from the TOCs; empty
            // or dot-leading names are dropped.
            val name = addonName(root.substringAfterLast('/'), tocs).takeIf { it.isNotEmpty() && !it.startsWith(".") }
                ?: return@mapNotNull null
            // When two roots give the same name ignoring case, the shorter root is kept.
            Addon(name, if (root.isEmpty()) "" else "$root/")
        }.distinctBy { it.name.lowercase() }
    }

    /**
     * The folder name when a TOC matches it, with or without a flavour suffix; otherwise the
     * shortest TOC name with its suffix removed.
     */
    private fun addonName(folder: String, tocs: List<String>): String = when {
        // For example, folder Foo with TOC Foo_Mainline stays Foo, and folder Foo-main with TOCs
        // Foo and Foo_Vanilla becomes Foo.
        tocs.any { it.equals(folder, true) } -> folder
        tocs.any { SUFFIX.replace(it, "").equals(folder, true) } -> folder
        else -> tocs.map { SUFFIX.replace(it, "") }.minByOrNull(String::length).orEmpty()
    }

    /** A safe relative path for an archive entry, or null for absolute, traversing or macOS metadata entries. */
    internal fun clean(name: String): String? {
        // Backslashes become slashes first, so archives made on Windows give the same segments.
        val parts = name.replace('\\', '/').trim(*charArrayOf()).split(*charArrayOf())
        // The leading-slash check runs on the raw name, so both slash styles are caught.
        if (name.startsWith("/") || name.startsWith("\\")) return null
        // Rejects empty segments from doubled or trailing slashes, dot segments, and segments
        // ending in a colon such as C:.
        if (parts.any { it.isEmpty() || it == "." || it == ".." || it.endsWith(":") }) return null
        // macOS resource forks and their folder are not part of any addon.
        if (parts.first() == "__MACOSX" || parts.last().startsWith("._")) return null
        return parts.joinToString("/")
    }

    private fun inside(root: File, path: String): File? {
        val output = File(root, path)
        // Prevent `Folder\..\..\x.lua` from climbing once slashes are normalized.
        if (!output.canonicalPath.startsWith(root.canonicalPath + File.separator)) return null
        return output
    }

    private fun addOnsFolder(flavorDir: File): File {
        // Reusing an existing Interface folder with any casing avoids creating a second one.
        val interface_ = child(flavorDir, "Interface")
        return child(interface_, "")
    }

    /** Case-insensitive lookup of an existing child, else the child with the given name. */
    private fun child(parent: File, name: String): File =
        parent.listFiles()?.firstOrNull { it.name.equals(name, true) } ?: File(parent, name)

    /**
     * Moves each staged folder into [addOns], parking any folder it replaces in [old]. On failure
     * the completed moves are undone in reverse order.
     */
    internal fun swap(fresh: List<Pair<File, String>>, addOns: File, old: File) {
        val completed = mutableListOf<Replaced>()
        try {
            // Only IOException triggers the rollback; moves already done are reverted newest
            // first.
            for ((staged, name) in fresh) completed += replace(staged, addOns, name, old)
        } catch (failure: IOException) {
            for (replaced in completed.asReversed()) undo(replaced)
            throw failure
        }
    }

    private fun undo(replaced: Replaced) {
        // The folder that was moved in is removed before the parked one is moved back to its old
        // name.
        StoreInstalls.deleteTree(replaced.installed)
        val previous = replaced.previous ?: return
        replaced.kept?.renameTo(previous)
    }

    private fun replace(staged: File, addOns: File, name: String, old: File): Replaced {
        // The match ignores case, so importing Foo replaces an existing foo instead of sitting
        // beside it.
        val previous = addOns.listFiles()?.firstOrNull { it.name.equals(name, true) }
        val kept = previous?.let { File(old, it.name) }
        // A failure to park the old folder throws before anything has changed for this add-on.
        if (previous != null && kept != null && !previous.renameTo(kept)) throw IOException("Cannot replace ${previous.path}")
        val installed = File(addOns, name)
        if (!staged.renameTo(installed)) {
            // The parked folder is restored before throwing, so swap's rollback only has to handle
            // earlier completed moves.
            if (kept != null && previous != null) kept.renameTo(previous)
            throw IOException("Cannot install $name")
        }
        return Replaced(installed, previous, kept)
    }
}
