package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.mutableStateMapOf
import com.taldevik.launcher.session.SessionPrefs

/** Open state of drawer sections by key, persisted via SessionPrefs unless a drawer
 *  preview is active. */
object DrawerSectionState {
    private val chosen = mutableStateMapOf<String, Boolean>()

    fun load(context: Context) {
        // During a drawer preview nothing is read, and the in-memory state stays as it is.
        if (DevPreview.drawer != null) return
        chosen.clear()
        chosen.putAll(SessionPrefs.drawerSections(context))
    }

    /**
     * Keys never loaded or toggled count as closed.
     */
    fun isOpen(key: String): Boolean = chosen[key] ?: false

    fun toggle(context: Context, key: String) {
        chosen[key] = !isOpen(key)
        if (DevPreview.drawer == null) SessionPrefs.setDrawerSections(context, chosen.toMap())
    }
}
