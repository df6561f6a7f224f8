package com.taldevik.launcher.ui

import android.content.Context
import android.content.SharedPreferences
import android.os.Environment
import android.os.storage.StorageManager
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.taldevik.launcher.R
import java.io.File

/** What a picker lists besides folders: Windows programs, or images. */
enum class PickKind(val extensions: Set<String>) {
    EXE(setOf("exe", "bat", "msi", "lnk")),
    IMAGE(setOf("png", "jpg", "jpeg", "webp", "bmp", "gif")),
}

/** A storage volume the picker starts from. */
class PickVolume(val root: File, val label: String, val removable: Boolean, val free: Long)

class PickFolder(val dir: File, val readable: Boolean)

/** A folder's subfolders and the files of the picked kind, by name. */
class PickListing(val folders: List<PickFolder>, val files: List<File>)

/** The readable storage volumes: the device's shared storage first, then SD cards and USB drives. */
internal fun pickVolumes(context: Context): List<PickVolume> {
    val out = ArrayList<PickVolume>()
    val primary = Environment.getExternalStorageDirectory()
    out += PickVolume(primary, context.getString(R.string.games_internal), false, primary.usableSpace)
    val sm = context.getSystemService(StorageManager::class.java)
    sm?.storageVolumes?.forEach { v ->
        val dir = if (android.os.Build.VERSION.SDK_INT >= 30) v.directory else null
        if (dir == null || v.isPrimary || !dir.canRead()) return@forEach
        out += PickVolume(dir, v.getDescription(context), v.isRemovable, dir.usableSpace)
    }
    return out.distinctBy { it.root.absolutePath }
}

internal fun pickListing(dir: File, kind: PickKind, showHidden: Boolean): PickListing {
    val all = dir.listFiles()?.filter { showHidden || !it.name.startsWith(".") }.orEmpty()
        .sortedBy { it.name.lowercase() }
    val folders = all.filter { it.isDirectory }.map { PickFolder(it, it.canRead()) }
    val files = all.filter { it.isFile && it.extension.lowercase() in kind.extensions }
    return PickListing(folders, files)
}

/** The title row's actions: the show-hidden-files toggle. */
internal fun ExePickerDialogTitleActions(
    colors: ColorScheme,
    prefs: SharedPreferences,
    showHidden: MutableState<Boolean>,
): @Composable RowScope.() -> Unit {
    val toggle = ExePickerDialogHiddenToggleIcon(colors, prefs, showHidden)
    return { toggle() }
}

