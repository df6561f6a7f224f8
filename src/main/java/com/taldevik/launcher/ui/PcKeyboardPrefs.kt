/*
 * Keeps the PC keyboard settings as Compose state, so composables reading them recompose on
 * change, and writes each change through to SessionPrefs. The defaults below stay in effect until
 * load is called.
 */
package com.taldevik.launcher.ui

import android.content.Context

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.taldevik.launcher.input.PC_KEY_HIDDEN_GROUPS
import com.taldevik.launcher.session.SessionPrefs

/** In-memory, observable copy of the PC keyboard's size, opacity and hidden key groups,
 *  persisted through SessionPrefs. */
object PcKeyboardPrefs {
    var size by mutableStateOf(47)
        private set
    var opacity by mutableStateOf(100)
        private set
    var hiddenKeys by mutableStateOf<Set<String>>(emptySet())
        private set

    fun load(context: Context) {
        size = SessionPrefs.pcKeyboardSize(context)
        opacity = SessionPrefs.pcKeyboardOpacity(context)
        // Stored group names not found in PC_KEY_HIDDEN_GROUPS are dropped.
        hiddenKeys = SessionPrefs.pcKeyboardHiddenKeys(context).filter { it in PC_KEY_HIDDEN_GROUPS }.toSet()
    }

    fun setSize(context: Context, percent: Int) { size = percent; SessionPrefs.setPcKeyboardSize(context, percent) }
    fun setOpacity(context: Context, percent: Int) { opacity = percent; SessionPrefs.setPcKeyboardOpacity(context, percent) }
    fun toggleHiddenKey(context: Context, group: String, on: Boolean) {
        // A new set is assigned rather than the old one being mutated, so the state change is
        // observed. Adding a present group or removing an absent one leaves the contents
        // unchanged.
        hiddenKeys = if (on) hiddenKeys + group else hiddenKeys - group
        SessionPrefs.setPcKeyboardHiddenKeys(context, hiddenKeys)
    }
}
