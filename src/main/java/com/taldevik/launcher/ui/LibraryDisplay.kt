/*
 * Holds library card display settings as Compose state: load reads them from SessionPrefs, and
 * step and the two toggles each change one value and save it straight back. Until load runs, the
 * defaults apply.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldevik.launcher.session.SessionPrefs

/**
 * How library cards are drawn, persisted through [SessionPrefs].
 */
object LibraryDisplay {
    /** Relative card size, smallest to largest. */
    val scales = listOf(0.75f, 0.875f, 1.0f, 1.2f, 1.45f)

    /** Index into [scales]. */
    var level by mutableIntStateOf(2)
        private set

    var title by mutableStateOf(true)
        private set
    var size by mutableStateOf(true)
        private set

    fun load(context: Context) {
        // Clamped so a stored level outside 0..4 cannot index past scales.
        level = SessionPrefs.libraryCardLevel(context).coerceIn(0, scales.lastIndex)
        title = SessionPrefs.libraryShowTitle(context)
        size = SessionPrefs.libraryShowSize(context)
    }

    fun step(context: Context, by: Int) {
        // Stepping past either end stays at the end: from level 4, by = 1 leaves 4, and the
        // clamped value is what gets saved.
        level = (level + by).coerceIn(0, scales.lastIndex)
        SessionPrefs.setLibraryCardLevel(context, level)
    }

    fun toggleTitle(context: Context) {
        title = !title
        SessionPrefs.setLibraryShowTitle(context, title)
    }

    fun toggleSize(context: Context) {
        size = !size
        SessionPrefs.setLibraryShowSize(context, size)
    }
}
