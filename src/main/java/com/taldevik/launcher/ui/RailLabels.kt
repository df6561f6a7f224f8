/*
 * Holds whether rail labels are shown as observable Compose state, mirrored in SessionPrefs.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldevik.launcher.session.SessionPrefs

object RailLabels {
    var shown by mutableStateOf(true)
        /**
         * The private setter routes outside changes through set, which keeps the stored preference
         * in step.
         */
        private set

    fun load(context: Context) {
        shown = SessionPrefs.railLabels(context)
    }

    fun set(context: Context, show: Boolean) {
        shown = show
        SessionPrefs.setRailLabels(context, show)
    }
}
