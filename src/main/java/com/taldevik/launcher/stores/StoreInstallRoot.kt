package com.taldevik.launcher.stores

import android.content.Context
import android.os.Environment
import android.os.StatFs
import java.io.File

/**
 * Where store games are installed. A library root holds one folder per store and, in it, one
 * folder per game: `<root>/<store folder>/<title>`. The roots are the shared storage's Games
 * folder, the app's folder on each removable volume, and the folder the user picked.
 */
object StoreInstallRoot {
    /** Shared storage, where the guest sees it. */
    private const val GUEST_STORAGE = "/root/Storage"
    /** Removable volume n (1-based), where the guest sees it. */
    private const val GUEST_EXTERNAL = "/root/External"

    /** One place a game can be installed to. */
    class Target(
        val root: File,
        val label: String,
        val freeBytes: Long,
        /** On a removable volume. */
        val removable: Boolean,
        /** A folder the user picked, rather than a detected volume. */
        val folder: Boolean,
    )

    private fun internalRoot(): File = File(Environment.getExternalStorageDirectory(), "Games")

    /** The app's Games folder on each removable volume. */
    private fun removableRoots(context: Context): List<File> =
        context.getExternalFilesDirs(null).drop(1).filterNotNull().map { File(it, "Games") }

    private fun customRoot(context: Context): File? =
        // The folder picked in the install dialog (SessionPrefs "storesInstallTarget").
        context.getSharedPreferences("session", Context.MODE_PRIVATE).getString("storesInstallTarget", "")
            ?.takeIf { it.isNotBlank() }?.let(::File)
            ?.takeIf { c -> c.absolutePath != internalRoot().absolutePath &&
                removableRoots(context).none { it.absolutePath == c.absolutePath } }

    /** Every library root, whether or not it exists yet. */
    fun roots(context: Context): List<File> =
        listOf(internalRoot()) + removableRoots(context) + listOfNotNull(customRoot(context))

    /** The roots offered in the install dialog, internal first. */
    fun targets(context: Context): List<Target> {
        val out = ArrayList<Target>()
        out += Target(internalRoot(), labelFor(context, internalRoot()), availableBytes(internalRoot()), false, false)
        removableRoots(context).forEach { out += Target(it, labelFor(context, it), availableBytes(it), true, false) }
        customRoot(context)?.let { out += Target(it, it.name, availableBytes(it), isRemovable(context, it), true) }
        return out
    }

    /** Every game folder under every root: `<root>/<store>/<game>`. */
    fun gameFolders(context: Context): List<File> =
        roots(context).flatMap { root ->
            Store.entries.map { File(root, it.folder) }.distinct().flatMap { storeDir ->
                storeDir.listFiles { f -> f.isDirectory }?.toList().orEmpty()
            }
        }

    /** The game's folder under [root], named after its title. */
    fun folderFor(context: Context, store: Store, id: String, title: String, root: File?): File {
        val base = root ?: internalRoot()
        val name = title.replace(Regex("[\\\\/:*?\"<>|\\u0000-\\u001f]"), " ").trim().trimEnd('.')
            .replace(Regex("\\s+"), " ").ifEmpty { id }
        val dir = File(base, store.folder)
        val folder = File(dir, name)
        // Another game already using the name keeps it; this one gets its id appended.
        val other = StoreGameSidecar.read(folder)
        return if (other != null && !(other.store == store && other.id == id)) File(dir, "$name ($id)") else folder
    }

    /** A per-game folder for downloads that are not part of the install. */
    fun scratchDir(context: Context, store: Store, id: String): File =
        File(context.cacheDir, "store-scratch/${store.id}/${id.replace(Regex("[^A-Za-z0-9._-]"), "_")}")

    /** True when [folder] is on a removable volume. */
    fun isRemovable(context: Context, folder: File): Boolean {
        val path = folder.absolutePath
        return context.getExternalFilesDirs(null).drop(1).filterNotNull().any { dir ->
            volumeOf(dir)?.let { path.startsWith(it.absolutePath) } == true
        }
    }

    /** The volume root of an app folder: `/storage/XXXX-XXXX` for `/storage/XXXX-XXXX/Android/data/...`. */
    private fun volumeOf(appDir: File): File? {
        val path = appDir.absolutePath
        val cut = path.indexOf("/Android/")
        return if (cut > 0) File(path.substring(0, cut)) else null
    }

    /** A short name for where [folder] is: "Internal storage", the volume's name, or the folder's. */
    fun labelFor(context: Context, folder: File): String {
        val path = folder.absolutePath
        if (path.startsWith(Environment.getExternalStorageDirectory().absolutePath)) return "Internal storage"
        context.getExternalFilesDirs(null).drop(1).filterNotNull().forEach { dir ->
            val volume = volumeOf(dir) ?: return@forEach
            if (path.startsWith(volume.absolutePath)) return "SD card (${volume.name})"
        }
        return folder.name
    }

    /** Free bytes on the volume holding [dir] (or its nearest existing parent). */
    fun availableBytes(dir: File): Long {
        var d: File? = dir
        while (d != null && !d.exists()) d = d.parentFile
        return runCatching { StatFs((d ?: dir).absolutePath).availableBytes }.getOrDefault(0L)
    }

    /** Room kept free beside an install. */
    private const val MARGIN = 512L * 1024 * 1024

    /** True when [needed] bytes plus a safety margin do not fit in [free]. */
    fun insufficientSpace(needed: Long, free: Long): Boolean = needed > 0 && needed + MARGIN > free

    /** The bytes an install of [item] will take, as far as known. */
    fun estimatedBytesNeeded(item: CatalogItem): Long = StoreSizes.size(item)

    /** Each removable root with the guest path it is bound at. */
    fun externalRoots(context: Context): List<Pair<File, String>> =
        (removableRoots(context) + listOfNotNull(customRoot(context)?.takeIf {
            !it.absolutePath.startsWith(Environment.getExternalStorageDirectory().absolutePath)
        })).mapIndexed { i, root -> root to "$GUEST_EXTERNAL/${i + 1}" }

    /** Bind specs ("host:guest") that make every library root visible in the guest. */
    fun guestBinds(context: Context): List<String> =
        listOf("${Environment.getExternalStorageDirectory().absolutePath}:$GUEST_STORAGE") +
            externalRoots(context).map { (host, guest) -> "${host.absolutePath}:$guest" }

    /** The removable roots' bind specs, for the Xbox backend's guest. */
    fun externalBindSpecsForXodus(context: Context): List<String> =
        externalRoots(context).map { (host, guest) -> "${host.absolutePath}:$guest" }

    /** Where [folder] is seen inside the Xbox backend's guest. */
    fun guestPathForXodus(context: Context, folder: File): String {
        val path = folder.absolutePath
        externalRoots(context).forEach { (host, guest) ->
            if (path.startsWith(host.absolutePath)) return guest + path.removePrefix(host.absolutePath)
        }
        val storage = Environment.getExternalStorageDirectory().absolutePath
        return if (path.startsWith(storage)) GUEST_STORAGE + path.removePrefix(storage) else path
    }
}
