package com.taldevik.launcher.stores

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldevik.launcher.runtime.FlatpakManager

/** Flathub, the desktop's app store: addresses of its catalogue. */
object FlathubApi {
    private const val ICONS = "https://dl.flathub.org/repo/appstream/x86_64/icons/128x128"

    /** The catalogue icon of the Flatpak [id]. */
    fun iconUrl(id: String): String = StoreHosts.url("$ICONS/$id.png")
}

/**
 * The desktop store's state: the Flatpak apps installed in the guest, and an app the store page
 * is asked to open ([openRequest]).
 */
object StoreState {
    /** One installed Flatpak as the desktop shows it. */
    class InstalledApp(val id: String, val name: String, val summary: String? = null, val icon: String? = null)

    var installed: List<InstalledApp> by mutableStateOf(emptyList())
        private set

    /** The Flatpak id the store page should open, or null. */
    var openRequest: String? by mutableStateOf(null)

    /** Re-reads the installed Flatpaks; keeps the last list when the guest can't be asked. */
    fun refresh(context: Context) {
        val app = context.applicationContext
        Thread({
            val apps = runCatching { FlatpakManager.installedApps(app) }.getOrNull() ?: return@Thread
            StoresState.post { installed = apps.map { InstalledApp(it.id, it.name) } }
        }, "flathub-installed").start()
    }
}
