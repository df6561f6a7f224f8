package com.taldevik.launcher.ui

import androidx.compose.runtime.mutableStateMapOf
import com.taldevik.launcher.stores.StoresState
import java.io.File
import java.nio.file.Files
import java.util.Collections
import kotlin.jvm.internal.Ref

/** Lazy folder sizing. A folder is walked off the main thread once, and the
 *  size is cached here. */
object FolderSizes {
    /**
     * Keyed by path; written only through StoresState.post, never from the walker thread.
     */
    val known = mutableStateMapOf<String, Long>()
    private val asked = Collections.synchronizedSet(HashSet<String>())

    /** Where sizes are kept between runs; set by [load]. */
    @Volatile private var prefs: android.content.SharedPreferences? = null

    /** Brings back the sizes measured in earlier runs (shown until a fresh walk replaces them). */
    fun load(context: android.content.Context) {
        if (prefs != null) return
        val p = context.applicationContext.getSharedPreferences("folder_sizes", android.content.Context.MODE_PRIVATE)
        prefs = p
        p.all.forEach { (path, size) -> if (size is Long && path !in known) known[path] = size }
    }

    fun request(folder: File) {
        // Claims the path first, so repeat or concurrent requests start no second walk.
        if (!asked.add(folder.path)) return
        Thread({
            val total = Ref.LongRef()
            val walked = runCatching { Files.walkFileTree(folder.toPath(), FolderSizeVisitor(total)) }
            // a failed walk may be asked again
            if (walked.isSuccess) {
                prefs?.edit()?.putLong(folder.path, total.element)?.apply()
                StoresState.post { known[folder.path] = total.element }
            } else asked.remove(folder.path)
        }, "folder-size").start()
    }
}
