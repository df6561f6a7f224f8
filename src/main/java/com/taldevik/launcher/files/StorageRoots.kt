package com.taldevik.launcher.files

import android.content.Context
import android.os.Environment
import android.os.storage.StorageManager
import java.io.File

/** A storage volume the file manager and the library scan can open: its root, name and readability. */
class StorageRoot(val dir: File, val label: String, val removable: Boolean) {
    /** False when the volume can't be listed (no all-files access, or unmounted). */
    val readable: Boolean get() = dir.canRead() && dir.list() != null
}

object StorageRoots {
    /** Internal shared storage first, then every mounted removable volume (SD card, USB drive). */
    fun list(context: Context): List<StorageRoot> {
        val roots = ArrayList<StorageRoot>()
        val sm = context.getSystemService(StorageManager::class.java)
        val internal = Environment.getExternalStorageDirectory()
        roots += StorageRoot(internal, sm?.getStorageVolume(internal)?.getDescription(context) ?: internal.name, removable = false)
        sm?.storageVolumes?.forEach { volume ->
            if (!volume.isRemovable || volume.state != Environment.MEDIA_MOUNTED) return@forEach
            val dir = volume.directory ?: volume.uuid?.let { File("/storage/$it") } ?: return@forEach
            if (roots.none { it.dir.path == dir.path }) roots += StorageRoot(dir, volume.getDescription(context), removable = true)
        }
        return roots
    }
}
