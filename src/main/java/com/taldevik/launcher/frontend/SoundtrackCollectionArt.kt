package com.taldevik.launcher.frontend

import android.content.Context
import java.io.File

/** The cover chosen for a soundtrack **collection** card: one image standing for the whole collection,
 *  kept in a small id-keyed store under `filesDir` — the stored image plus a "source" record of the
 *  option it came from. One choice total: a collection shows a single cover. */
object SoundtrackCollectionArt {
    internal fun dir(context: Context, id: Int) = File(context.filesDir, "soundtrack-art/$id")
    private val File.source get() = File(this, "source")

    /**
     * Null until something has been chosen for this id, because the directory only exists once the
     * first choice is stored.
     */
    fun chosen(context: Context, id: Int): File? =
        AddedGameArt.chosen(dir(context, id)?.takeIf { it.isDirectory } ?: return null, AddedGameArt.Slot.COVER)

    /** The part of the recorded source after its '|' (the chosen option's full reference), '' if never
     *  set — disk read. */
    fun source(context: Context, id: Int): String =
        dir(context, id)?.takeIf { it.source.isFile }?.source?.readText()?.trim()?.substringAfter('|', "").orEmpty()

    // Every image offered for this collection: with an explicit root, its own image files sorted by name
    // plus its first cover; otherwise the covers of the collection's tracks.
    fun options(context: Context, id: Int, root: File?): List<AddedGameArt.Option> {
        val covers = if (root != null) buildList {
            // Extension is compared lowercased, so "COVER.JPG" matches the same as "cover.jpg".
            root.listFiles()?.filter { it.isFile && it.extension.lowercase() in Soundtrack.COVER_EXT }
                ?.sortedBy { it.name.lowercase() }?.let { addAll(it) }
            addAll(listOfNotNull(Soundtrack.firstCover(context, root)))
        }.map { it.path } else SoundtrackCollections.tracksOf(id).map { it.cover }
        // path-deduped: two tracks sharing one cover file would otherwise offer it twice
        return covers.filter { it.length > 0 && File(it).isFile }.distinct()
            .map { AddedGameArt.Option("folder", it, it) }
    }

    fun choose(context: Context, id: Int, option: AddedGameArt.Option): Boolean {
        val d = dir(context, id)
        // The new image is stored before older ones are dropped. A failed store returns false and
        // keeps the previous choice intact.
        val stored = AddedGameArt.storeNew(d, AddedGameArt.Slot.COVER, option) ?: return false
        AddedGameArt.dropOlder(d, AddedGameArt.Slot.COVER, stored)
        // Written last, so a source record only exists alongside a stored image.
        d.source.writeText("${option.group}|${option.full}")
        return true
    }

    fun reset(context: Context, id: Int) {
        chosen(context, id)?.delete()
        dir(context, id).source.delete()
    }

    /** The single cover slot: the chosen image if any, else the fallback — the first cover under an
     *  explicit [root], or the collection's auto-cover. */
    fun describe(context: Context, id: Int, root: File? = null): List<AddedGameArt.SlotState> {
        val chosen = chosen(context, id)
        val state = if (chosen != null) {
            AddedGameArt.SlotState(AddedGameArt.Slot.COVER, chosen, "file", true)
        } else {
            // The fallback is computed on each call, never stored; the false flag marks it as not
            // a user choice.
            val fallback = if (root != null) Soundtrack.firstCover(context, root) else SoundtrackCollections.autoCover(id)
            AddedGameArt.SlotState(AddedGameArt.Slot.COVER, fallback, if (fallback != null) "folder" else "", false)
        }
        return listOf(state)
    }

    /** Drops everything stored for this collection. */
    fun clear(context: Context, id: Int) { dir(context, id).deleteRecursively() }
}
