package com.taldevik.launcher.frontend

import android.content.Context
import android.media.MediaMetadataRetriever
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reading and grouping a soundtrack.
 *
 * A local soundtrack is just a folder of audio files. This object works out
 * which disc and track each file belongs to and what to call it.
 *
 * The order comes from file tags when present. Files without tags fall back
 * to their folders and filenames.
 *
 * A folder with no disc markers is treated as one single-disc soundtrack.
 */
object Soundtrack {

    val EXTENSIONS = setOf("mp3", "flac", "ogg", "oga", "opus", "wav", "m4a", "aac")
    private val LOSSLESS = setOf("flac", "wav")
    private val COVERS = listOf("AlbumArtwork", "albumartwork", "cover", "Cover", "folder", "Folder", "front", "Front", "artwork", "Artwork")
    internal val COVER_EXT = listOf("png", "jpg", "jpeg", "webp")

    /** A leading number plus separators at the start of a name, e.g. "07 " or "7. ". */
    private val LEADING = Regex("^\\s*\\d+\\s*[.\\-_)]*\\s+")
    /** Leading number of a name for tracks with no number tag. */
    private val DIGITS = Regex("^\\s*(\\d+)")

    /** One audio file, read off disk. */
    class Raw(
        val file: File,
        /** Directory relative to the soundtrack root, "" for the root itself. */
        val folder: String,
        val tagDisc: Int?,
        val tagTrack: Int?,
        val tagTitle: String?,
        val tagArtist: String?,
        val durationMs: Long,
        /** Size at read time. */
        val size: Long = file.length(),
    )

    class Track(
        val file: File,
        val title: String,
        val disc: Int,
        val number: Int,
        val durationMs: Long,
        /** Per-track artist, "" when unknown. */
        val artist: String = "",
        /** Disc heading: the folder's name, or the number. Shown for discs. */
        val discLabel: String = disc.toString(),
    ) {
        /** Identifier used in playback state and history. */
        val id: String get() = file.path
    }

    class Album(
        val disc: Map<Int, List<Track>>,
        /** Album artist for the whole soundtrack. */
        val artist: String,
        /** Cover image to use for the whole soundtrack, if there is one. */
        val cover: File?,
    ) {
        val tracks: List<Track> get() = disc.values.flatten()
        val discs: List<Int> get() = disc.keys.toList()
        /**
         * A lone disc, 0 or 1, is not multi-disc.
         */
        val multiDisc: Boolean get() = disc.size > 1
        val totalMs: Long get() = tracks.sumOf { it.durationMs }
    }

    /** "12 - Track Name.mp3" -> "Track Name". */
    fun cleanTitle(fileName: String): String {
        val stem = fileName.substringBeforeLast('.', fileName).trim()
        // Only the part after the last " - " separator is the track's name.
        val head = if (stem.contains(" - ")) stem.substringAfterLast(" - ") else stem
        val body = LEADING.replace(head, "").trim()
        // A purely numeric name has no title of its own.
        return if (body.isNotEmpty()) body else head.ifEmpty { stem }
    }

    /**
     * Leading number of a name: the order the files were laid out in.
     *
     * The name is cut at its last " - " separator first, so the leading digits
     * taken are the track's.
     */
    internal fun leadingNumber(fileName: String): Int? {
        // "Artist - 03 Song.mp3" gives 3. A digit run too long for Int gives null.
        val stem = fileName.substringAfterLast(" - ")
        return DIGITS.find(stem)?.groupValues?.get(1)?.toIntOrNull()
    }

    /** Identity of a logical track, shared by its quality variants. */
    private fun identity(raw: Raw): String {
        val disc = raw.tagDisc
        val track = raw.tagTrack
        if (disc != null && track != null) {
            // With both tags, variants match on the numbers alone, whatever their titles.
            // Otherwise "01 - Intro.flac" and "01 Intro.mp3" both give "t:intro:1", and a name
            // with no leading number ends the key in "null".
            return "n:$disc:$track"
        }
        // Include the name's leading number so different tracks sharing a title stay apart.
        val title = raw.tagTitle?.takeIf { it.isNotBlank() } ?: cleanTitle(raw.file.name)
        val key = title.lowercase().filter { it.isLetterOrDigit() }
        return "t:$key:${leadingNumber(raw.file.name)}"
    }

    /** When two files are the same track, keep the better one. */
    private fun better(a: Raw, b: Raw): Raw {
        val aLossless = a.file.extension.lowercase() in LOSSLESS
        val bLossless = b.file.extension.lowercase() in LOSSLESS
        // Lossless beats lossy, then the larger file wins, then the smaller path. Each step is
        // symmetric, so the winner does not depend on input order.
        if (aLossless != bLossless) return if (aLossless) a else b
        if (a.size != b.size) return if (a.size > b.size) a else b
        // Last resort only: the path gives a stable choice.
        return if (a.file.path <= b.file.path) a else b
    }

    /** Group already-read files into discs. */
    fun group(raws: List<Raw>): Map<Int, List<Track>> {
        if (raws.isEmpty()) return emptyMap()

        // Collapse quality variants of the same track into one track first.
        val tracks = LinkedHashMap<String, Raw>()
        val trackFolders = HashMap<String, String>()
        val discTags = HashMap<String, Int>()
        val trackTags = HashMap<String, Int>()
        val titleTags = HashMap<String, String>()
        for (raw in raws) {
            val key = identity(raw)
            // Key order follows the first file seen for each track, even when a later variant
            // wins.
            tracks[key] = tracks[key]?.let { better(it, raw) } ?: raw
            // The first non-empty folder seen for a track is kept for it.
            if (raw.folder.isNotEmpty() && trackFolders[key].isNullOrEmpty()) {
                trackFolders[key] = raw.folder
            }
            // A quality variant can have lost the tags the others kept, so the
            // structure is harvested across variants rather than trusted to the one
            // that won.
            raw.tagDisc?.let { discTags.putIfAbsent(key, it) }
            raw.tagTrack?.let { trackTags.putIfAbsent(key, it) }
            // So is the title.
            raw.tagTitle?.takeIf { it.isNotBlank() }?.let { titleTags.putIfAbsent(key, it) }
        }
        val resolved = tracks.map { (key, raw) ->
            Raw(
                raw.file, trackFolders[key] ?: raw.folder, discTags[key] ?: raw.tagDisc,
                trackTags[key] ?: raw.tagTrack, titleTags[key] ?: raw.tagTitle, raw.tagArtist, raw.durationMs, raw.size,
            )
        }

        // Untagged subfolders are soundtracks laid out on disk - one per disc.
        val folders = resolved.filter { it.tagDisc == null }.map { it.folder }.distinct().sortedWith(naturalOrder)

        val byDisc = linkedMapOf<Int, MutableList<Raw>>()
        for (f in resolved) {
            // Untagged files take their disc from their folder's 1-based place among the naturally
            // sorted untagged folders, so "Disc 2" comes before "Disc 10". With one untagged
            // folder and some tagged files, that folder becomes disc 1 and shares it with files
            // tagged disc 1. With no disc tags and a single folder, everything is disc 0.
            val disc = f.tagDisc ?: when {
                // An untagged file goes by its folder's position when folders split
                // the album or other files carry disc tags; otherwise disc 0.
                folders.size > 1 -> folders.indexOf(f.folder) + 1
                resolved.any { it.tagDisc != null } -> folders.indexOf(f.folder) + 1
                else -> 0
            }
            byDisc.getOrPut(disc) { mutableListOf() }.add(f)
        }
        // toSortedMap puts discs in ascending order. Within a disc, number is the 1-based position
        // after sorting, not the tag, so gaps in tag numbers close up. A file named "10 x.mp3"
        // tagged track 2 sorts as 10, because the filename number is tried first. Files with
        // neither number go last, by name.
        return byDisc.toSortedMap().mapValues { (disc, list) ->
            list.sortedWith(
                compareBy(
                    // Filename number first, then the track tag, then the name.
                    { leadingNumber(it.file.name) ?: it.tagTrack ?: Int.MAX_VALUE },
                    { it.tagTrack ?: Int.MAX_VALUE },
                    { it.file.name.lowercase() },
                ),
            ).mapIndexed { index, e ->
                Track(
                    file = e.file,
                    title = (e.tagTitle?.takeIf { it.isNotBlank() }) ?: cleanTitle(e.file.name),
                    disc = disc,
                    number = index + 1,
                    durationMs = e.durationMs,
                    artist = e.tagArtist ?: "",
                    // A tagged set identifies its discs by number and says nothing else.
                    discLabel = if (e.tagDisc != null) disc.toString() else (e.folder.substringAfterLast('/').takeIf { it.matches(FOLDER_LABEL) } ?: disc.toString()),
                )
            }
        }
    }

    /** A folder whose name reads as a disc number rather than as a title. */
    private val FOLDER_LABEL = Regex("[0-9][0-9 +&,.\\-]*")

    /** Finds the artwork for a soundtrack folder, which is plain files, not metadata. */
    fun cover(dir: File): File? {
        for (name in COVERS) {
            for (ext in COVER_EXT) {
                val c = File(dir, "$name.$ext")
                // COVERS names are tried in list order, each with every extension, before any
                // other image. Both cases are listed because the lookup is exact on case-sensitive
                // storage.
                if (c.isFile) return c
            }
        }
        // Otherwise the first image file by name.
        return dir.listFiles()
            ?.filter { it.isFile && it.extension.lowercase() in COVER_EXT }
            ?.minByOrNull { it.name.lowercase() }
    }

    /**
     * Natural, case-insensitive order of names: digit runs compare as numbers,
     * everything else as text.
     */
    private val naturalOrder = Comparator<String> { a, b ->
        val ta = Regex("\\d+|\\D+").findAll(a.lowercase()).map { it.value }.toList()
        val tb = Regex("\\d+|\\D+").findAll(b.lowercase()).map { it.value }.toList()
        var i = 0
        var r = 0
        while (r == 0 && i < minOf(ta.size, tb.size)) {
            val na = ta[i].toBigIntegerOrNull()
            val nb = tb[i].toBigIntegerOrNull()
            r = if (na != null && nb != null) na.compareTo(nb) else ta[i].compareTo(tb[i])
            i++
        }
        if (r == 0) ta.size.compareTo(tb.size) else r
    }

    /** "1/2" and "1" both become 1. Missing or unreadable is null. */
    private fun parseNumber(value: String?): Int? =
        value?.substringBefore('/')?.trim()?.toIntOrNull()

    /** Reads one file's tags. */
    private fun read(f: File, root: File): Raw {
        // For root "/m/OST", the file "/m/OST/Disc 2/01.flac" gives "Disc 2", and files directly
        // in the root give "".
        val folder = f.parentFile?.let { dir ->
            if (dir.path == root.path) "" else dir.path.removePrefix(root.path).trimStart('/')
        }.orEmpty()
        val mmr = MediaMetadataRetriever()
        return try {
            mmr.setDataSource(f.path)
            Raw(
                file = f,
                folder = folder,
                tagDisc = parseNumber(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DISC_NUMBER)),
                tagTrack = parseNumber(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER)),
                tagTitle = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                // Track artist, else album artist.
                tagArtist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
                    ?: mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST),
                durationMs = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0,
            )
        } catch (_: Exception) {
            // A file the retriever cannot open is still kept, with no tags and zero duration, so
            // it groups by folder and filename.
            Raw(f, folder, null, null, null, null, 0)
        } finally {
            // A failing release cannot replace the result.
            runCatching { mmr.release() }
        }
    }

    private fun cacheFile(context: Context, root: File) =
        File(context.filesDir, "soundtrack-index/${root.path.hashCode().toUInt()}.json")

    /** The cache is trusted only for files that look unchanged. */
    private fun fromCache(context: Context, root: File, files: List<File>): List<Raw>? {
        return runCatching {
            val f = cacheFile(context, root).takeIf { it.isFile } ?: return null
            val o = JSONObject(f.readText())
            // The cache file is named by a 32-bit hash of the path, so two roots can share one,
            // and the stored root tells them apart.
            if (o.optString("root") != root.path) return null
            val rows = o.getJSONArray("rows")
            // Rows by path; each must match its file's size and modification time.
            val byPath = HashMap<String, JSONObject>()
            for (i in 0 until rows.length()) {
                val r = rows.getJSONObject(i)
                byPath[r.getString("p")] = r
            }
            // An added or removed file changes the count and drops the whole cache, and one
            // changed size or modification time does the same. A return null here leaves fromCache
            // itself.
            if (byPath.size != files.size) return null
            files.map { file ->
                val r = byPath[file.path] ?: return null
                if (r.getLong("s") != file.length() || r.getLong("m") != file.lastModified()) return null
                Raw(
                    file, r.getString("f"), r.optInt("d", -1).takeIf { it >= 0 },
                    r.optInt("n", -1).takeIf { it >= 0 }, r.optString("t").takeIf { it.isNotEmpty() },
                    r.optString("a").takeIf { it.isNotEmpty() }, r.optLong("l"),
                )
            }
        }.getOrNull()
    }

    /** Written through a sibling temp file and a rename. */
    private fun toCache(context: Context, root: File, raws: List<Raw>) {
        runCatching {
            val rows = JSONArray()
            for (r in raws) rows.put(
                JSONObject().put("p", r.file.path).put("s", r.file.length()).put("m", r.file.lastModified())
                    .put("f", r.folder).put("d", r.tagDisc ?: -1).put("n", r.tagTrack ?: -1)
                    .put("t", r.tagTitle ?: "").put("a", r.tagArtist ?: "").put("l", r.durationMs),
            )
            val f = cacheFile(context, root)
            f.parentFile?.mkdirs()
            val tmp = File(f.path + ".tmp")
            tmp.writeText(JSONObject().put("root", root.path).put("rows", rows).toString())
            // A half-written file never sits at the final path. If the rename fails, any older
            // cache stays and meets the same checks on the next load.
            if (!tmp.renameTo(f)) tmp.delete()
        }
    }

    /** Every audio file beneath [root], in a stable order, up to four levels of subfolders deep. */
    fun audioFiles(root: File): List<File> {
        val out = ArrayList<File>()
        fun walk(dir: File, depth: Int) {
            // An unreadable folder gives null and is skipped.
            val entries = dir.listFiles() ?: return
            for (e in entries.sortedBy { it.name.lowercase() }) {
                when {
                    // The root is depth 0, so folders down to depth 4 are entered. Files and
                    // folders share one name-sorted pass, so a folder's files come in where its
                    // name falls.
                    e.isDirectory -> if (depth < 4) walk(e, depth + 1)
                    isAudio(e) -> out.add(e)
                }
            }
        }
        walk(root, 0)
        return out
    }

    fun isAudio(file: File) = file.isFile && file.extension.lowercase() in EXTENSIONS

    /** Where the embedded cover of [root] is cached, keyed on a hash of the root path. */
    private fun coverCache(context: Context, root: File): File {
        val bytes = MessageDigest.getInstance("SHA-256").digest(root.path.toByteArray())
        val name = bytes.take(16).joinToString("") { "%02x".format(it) }
        return File(context.filesDir, "soundtrack-index/cover-$name.jpg")
    }

    /** Cached embedded cover of [root], if a non-empty one exists. */
    fun cachedCover(context: Context, root: File): File? {
        val f = coverCache(context, root)
        return f.takeIf { it.isFile && it.length() > 0 }
    }

    /** Raw bytes of the embedded picture; null if none. */
    private fun embeddedBytes(file: File): ByteArray? {
        val bytes = runCatching {
            val mmr = MediaMetadataRetriever()
            try {
                mmr.setDataSource(file.path)
                mmr.embeddedPicture
            } finally {
                runCatching { mmr.release() }
            }
        }.getOrNull()
        return bytes?.takeIf { it.isNotEmpty() }
    }

    private fun hashOf(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).take(16).joinToString("") { "%02x".format(it) }

    /**
     * Finds an embedded cover among the first few files. The result is cached
     * under [context.getFilesDir] keyed on the root path, and a failed scan
     * leaves a ".none" marker so it is not repeated.
     */
    private fun embeddedCover(context: Context, root: File, files: List<File>): File? {
        // Once a cover is cached it is returned without looking at the files again. Only the
        // ".none" marker is tied to them.
        cachedCover(context, root)?.let { return it }
        val marker = File(coverCache(context, root).path + ".none")
        val sample = files.take(8)
        // The marker is keyed on the sampled files, so changed files are scanned again.
        val key = hashOf(sample.joinToString("\n") { "${it.path}|${it.length()}|${it.lastModified()}" }.toByteArray())
        if (runCatching { marker.isFile && marker.readText().trim() == key }.getOrDefault(false)) return null

        for (f in sample) {
            val bytes = embeddedBytes(f) ?: continue
            val out = coverCache(context, root)
            val written = runCatching {
                out.parentFile?.mkdirs()
                // The bytes are stored as they come, under a .jpg name whatever their format.
                out.writeBytes(bytes)
            }
            if (written.isSuccess) return out
        }
        runCatching {
            marker.parentFile?.mkdirs()
            marker.writeText(key)
        }
        return null
    }

    /**
     * Cover to use at the soundtrack level. Prefers a real cover file in the
     * folder; falls back to embedded tag art.
     */
    fun firstCover(context: Context, root: File): File? =
        cover(root) ?: embeddedCover(context, root, audioFiles(root))

    /** Embedded cover of a single track, cached under the track-covers folder. */
    @Synchronized
    fun trackCover(context: Context, file: File): File? {
        val dir = File(context.filesDir, "soundtrack-index/track-covers")
        val path = "${file.path}|${file.length()}|${file.lastModified()}"
        val mapping = File(dir, "t-${hashOf(path.toByteArray())}")

        if (mapping.isFile) {
            // The mapping file names the cached image; empty means the track has no art.
            val pointer = runCatching { mapping.readText().trim() }.getOrDefault("")
            if (pointer.isEmpty()) return null
            // prune deletes by age alone, so a mapping can outlive its image. A missing or empty
            // image falls through to a fresh read.
            File(dir, pointer).takeIf { it.isFile && it.length() > 0 }?.let {
                // Eviction goes by mtime, so both files are touched on a hit.
                val now = System.currentTimeMillis()
                mapping.setLastModified(now)
                it.setLastModified(now)
                return it
            }
            // The image is gone - read the tags again.
        }

        val bytes = embeddedBytes(file)
        return runCatching {
            dir.mkdirs()
            if (bytes == null) {
                mapping.writeText("")
                // A no-art result is still a file and counts toward the limits.
                prune(dir, setOf(mapping.name))
                return@runCatching null
            }
            // The cover's own bytes name the file, so identical art is stored once.
            val image = File(dir, "c-${hashOf(bytes)}.jpg")
            if (!image.isFile || image.length() == 0L) image.writeBytes(bytes)
            mapping.writeText(image.name)
            prune(dir, setOf(mapping.name, image.name))
            image
        }.getOrNull()
    }

    /** Size and file-count limits of the track cover cache. */
    private const val TRACK_COVER_BYTES = 64L * 1024 * 1024
    private const val TRACK_COVER_FILES = 2000

    /** Deletes the oldest files until the cache is within its limits, sparing [keep]. */
    private fun prune(dir: File, keep: Set<String>) {
        val files = dir.listFiles()?.filter { it.isFile } ?: return
        var bytes = files.sumOf { it.length() }
        var count = files.size
        // The oldest modification time goes first, and the loop stops once both limits hold. Files
        // in keep are skipped, so the cache can stay over its limits when only they remain.
        for (f in files.sortedBy { it.lastModified() }) {
            if (bytes <= TRACK_COVER_BYTES && count <= TRACK_COVER_FILES) return
            if (f.name in keep) continue
            bytes -= f.length()
            count--
            f.delete()
        }
    }

    /** Indexes [root] and groups its tracks into discs. */
    fun load(context: Context, root: File, coverHint: File? = null): Album {
        val files = audioFiles(root)
        val raws = fromCache(context, root, files)
            ?: files.map { read(it, root) }.also { toCache(context, root, it) }
        val ordered = SoundtrackOrder.apply(context, root, group(raws))
        val tracks = ordered.values.flatten()
        // Per-track artist, the most common one as the album artist.
        val artist = tracks.map { it.artist }.filter { it.isNotBlank() }.groupingBy { it }.eachCount().maxByOrNull { it.value }?.key.orEmpty()
        // coverHint skips both lookups, including the embedded scan.
        val cover = coverHint ?: cover(root) ?: embeddedCover(context, root, files)
        return Album(ordered, artist, cover)
    }

    fun formatLength(ms: Long): String {
        // Fractional seconds are dropped: 3,725,400 ms gives "1:02:05" and 65,000 ms gives "1:05".
        val s = ms / 1000
        val h = s / 3600
        val m = (s % 3600) / 60
        val sec = s % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, sec) else "%d:%02d".format(m, sec)
    }
}
