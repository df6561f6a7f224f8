package com.taldevik.launcher.session

import android.content.Context
import com.taldevik.launcher.R
import com.taldevik.launcher.frontend.AddedGames
import java.io.File

/**
 * The gaming slot: a folder on another drive (SD card, USB drive) that holds a Steam library the
 * guest mounts at every card name ([SecondaryLibrary.CARD_GUESTS]). Its x86-64 Steam has its own
 * library in the slot's `x86-64` folder, like an added library's.
 */
object GameStorage {
    /** A choice in the storage menu: [saved] is the label stored with [path] when it's picked. */
    class Option(val path: String, val label: String, val chip: String, val saved: String)

    /** The slot in use: its folder and label. */
    class Slot(val path: String, val label: String)

    /** The chosen slot while its folder is there; null for internal storage or a missing drive. */
    fun effective(context: Context): Slot? {
        val path = SessionPrefs.gameStorage(context)
        if (path.isBlank() || !File(path).isDirectory) return null
        return Slot(path, SessionPrefs.gameStorageLabel(context))
    }

    /** The x86-64 library root inside the slot. */
    fun x64CardLibrary(context: Context): File? = effective(context)?.let { File(it.path, "x86-64") }

    /**
     * Makes [path] ready to hold a library: the folder and its `steamapps` exist and can be written.
     * Returns why not, for the UI, or null when it is ready.
     */
    fun prepare(context: Context, path: String): String? {
        val steamapps = File(path, "steamapps")
        steamapps.mkdirs()
        return if (steamapps.isDirectory && steamapps.canWrite()) null
        else context.getString(R.string.game_storage_not_writable)
    }

    /** The games folders that hold a Steam library of their own. */
    fun gamesFolderLibraries(context: Context): List<AddedGames.Root> =
        AddedGames.roots(context).filter { File(it.host, "steamapps").isDirectory }
}
