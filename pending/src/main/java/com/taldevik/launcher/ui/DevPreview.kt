package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import com.taldevik.launcher.session.SessionPrefs

/**
 * Each property is backed by Compose state, so composables that read it recompose when it changes.
 * Every value starts off, false or null.
 */
object DevPreview {
    private val libraryState = mutableStateOf(LibraryPreview.OFF)
    private val drawerState = mutableStateOf<DrawerPreview?>(null)
    private val steamHomeState = mutableStateOf(SteamHomePreview.OFF)
    private val openSteamState = mutableStateOf(false)
    private val zooState = mutableStateOf(false)
    private val shortcutsState = mutableStateOf(false)
    private val openLibraryState = mutableStateOf(false)

    var library: LibraryPreview
        get() = libraryState.value
        set(value) { libraryState.value = value }

    var drawer: DrawerPreview?
        get() = drawerState.value
        set(value) { drawerState.value = value }

    var steamHome: SteamHomePreview
        get() = steamHomeState.value
        set(value) { steamHomeState.value = value }

    var openSteam: Boolean
        get() = openSteamState.value
        set(value) { openSteamState.value = value }

    var zoo: Boolean
        get() = zooState.value
        set(value) { zooState.value = value }

    var shortcuts: Boolean
        get() = shortcutsState.value
        set(value) { shortcutsState.value = value }

    /**
     * Unlike assigning shortcuts directly, this also writes the flag to SessionPrefs, so use it
     * when the choice should be stored rather than only shown.
     */
    fun setShortcuts(context: Context, on: Boolean) {
        shortcuts = on
        SessionPrefs.setPreviewShortcuts(context, on)
    }

    var openLibrary: Boolean
        get() = openLibraryState.value
        set(value) { openLibraryState.value = value }
}
