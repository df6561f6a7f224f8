package com.taldevik.launcher

import android.app.Activity
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldevik.launcher.session.ComponentsManager

/**
 * The in-session drawer's component catalog: the packages offered for download, when the list
 * was last read, whether a read is running, and the downloads in progress. Reads and downloads
 * run on their own threads; the state is Compose state and is only written on the main thread.
 */
internal class ComponentsMenu(private val activity: Activity) {
    /** The packages the catalog offers. */
    var compCatalog by mutableStateOf(emptyList<ComponentsManager.CatalogItem>())
        private set

    /** When the catalog was last read, in wall-clock milliseconds; 0 before the first read. */
    var compCatalogAt by mutableLongStateOf(0L)
        private set

    /** True while a catalog read runs. */
    var compChecking by mutableStateOf(false)
        private set

    /** The downloads in progress: percent done by package file. */
    var compDownloads by mutableStateOf(emptyMap<String, Int>())
        private set

    /** Counts finished downloads, so the drawer re-reads the stored packages after each one. */
    var compDownloadRevision by mutableIntStateOf(0)
        private set

    /** Reads the catalog; with [refresh] false a cached list younger than a day is used. */
    fun refreshComponentCatalog(refresh: Boolean = true) {
        if (compChecking) return
        compChecking = true
        val context = activity.applicationContext
        Thread({
            val catalog = runCatching { ComponentsManager.catalog(context, refresh) }
                .onFailure { Log.w(TAG, "component catalog: $it") }
                .getOrNull()
            activity.runOnUiThread {
                if (catalog != null) {
                    compCatalog = catalog.items
                    compCatalogAt = System.currentTimeMillis()
                }
                compChecking = false
            }
        }, "component-catalog").start()
    }

    /** Downloads [item] into the stored packages; a package already downloading is not started again. */
    fun downloadComponent(item: ComponentsManager.CatalogItem) {
        if (item.file in compDownloads) return
        compDownloads = compDownloads + (item.file to 0)
        val context = activity.applicationContext
        Thread({
            runCatching {
                ComponentsManager.download(context, item) { percent ->
                    activity.runOnUiThread {
                        if (item.file in compDownloads) compDownloads = compDownloads + (item.file to percent)
                    }
                }
            }.onFailure { Log.w(TAG, "component download ${item.file}: $it") }
            activity.runOnUiThread {
                compDownloads = compDownloads - item.file
                compDownloadRevision++
            }
        }, "component-download").start()
    }

    private companion object {
        const val TAG = "ComponentsMenu"
    }
}
